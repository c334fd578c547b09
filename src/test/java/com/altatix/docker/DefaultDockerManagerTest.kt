/*
 * Tests DefaultDockerManager against scripted Docker state. Each test clears StubState, writes
 * container, log and event files, and checks what inventory, watch and follow report, including
 * follow's refusals as statuses 429 and 409.
 */
package com.altatix.docker

import com.altatix.client.response.docker.DockerPortResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DefaultDockerManagerTest {

    @TempDir
    lateinit var root: Path

    /**
     * Small retryMs, settleMs and batchMs keep the waits in these tests short.
     */
    private val manager = DefaultDockerManager(retryMs = 100, settleMs = 20, batchMs = 20)

    @BeforeEach
    fun reset() = StubState.reset()

    @Test
    fun `inventory lists compose containers first, with their place in the root`() = runBlocking {
        // A compose file in root lets the web container's config path come back relative, as
        // compose.yaml, with inRoot true.
        Files.writeString(root.resolve("compose.yaml"), "services: {}\n")
        val compose = "com.docker.compose"
        StubState.write(
            "containers/$WEB.json",
            """{"Id": "$WEB", "Name": "/shop-web-1", "Config": {"Image": "nginx", "Labels": {
                "$compose.project": "shop", "$compose.service": "web", "$compose.container-number": "1",
                "$compose.project.working_dir": "$root", "$compose.project.config_files": "$root/compose.yaml"}},
                "State": {"Status": "running", "ExitCode": 0},
                "NetworkSettings": {"Ports": {"80/tcp": [{"HostIp": "0.0.0.0", "HostPort": "8080"}]}}}""",
        )
        // The fragment is spliced into State, giving the job exit code 2; with no compose labels
        // it is not in root.
        StubState.container(JOB, "a-job", "exited", """, "ExitCode": 2""")
        val view = manager.inventory(root)
        assertEquals("ready", view.kind)
        // Destructuring fixes the expected order: the compose container comes before the loose
        // one.
        val (web, job) = view.containers
        assertEquals(listOf("shop", "web", 1, "compose.yaml", true), listOf(web.project, web.service, web.replica, web.configPath, web.inRoot))
        // 80/tcp published on host port 8080 becomes one entry, with both ports as Ints.
        assertEquals(listOf(DockerPortResponse(80, "tcp", "0.0.0.0", 8080)), web.ports)
        assertEquals(listOf("a-job", 2, false), listOf(job.name, job.exitCode, job.inRoot))
    }

    @Test
    fun `watch sends the first snapshot, then another after a container event`() = runBlocking {
        StubState.container(WEB, "web", "running")
        val snapshots = withTimeout(20_000) {
            // When a one-container view arrives, a second container file and a create event are
            // added, so the next snapshot lists two.
            manager.watch(root).onEach {
                if (it.containers.size == 1) {
                    StubState.container(JOB, "job", "created")
                    StubState.append("events", "${Instant.now().epochSecond}.000 $JOB create\n")
                }
            }.take(2).toList()
        }
        assertEquals(listOf(listOf("web"), listOf("job", "web")), snapshots.map { view -> view.containers.map { it.name } })
    }

    @Test
    fun `follow sends the backlog, live lines and notes until the container is removed`() = runBlocking {
        StubState.container(WEB, "web", "running")
        // follow(WEB, 3) expects one, two, three: zero falls outside the tail, and two is placed
        // by its timestamp, not by where it sits in the file.
        StubState.write(
            "logs/$WEB",
            "stdout 2026-12-15T10:00:00Z zero\nstdout 2026-12-15T10:00:01Z one\n" +
                "stdout 2026-12-15T10:00:03Z three\nstderr 2026-12-15T10:00:02Z two\n",
        )
        val batches = Channel<List<String>>(Channel.UNLIMITED)
        val following = launch {
            manager.follow(WEB, 3).collect { batch -> batches.send(batch.map { "${it.stream} ${it.text}" }) }
            // Closed once follow's flow completes, which the final check depends on.
            batches.close()
        }
        suspend fun next() = withTimeout(20_000) { batches.receive() }
        assertEquals(listOf("stdout one", "stderr two", "stdout three"), next())
        StubState.append("logs/$WEB", "stderr 2026-12-15T10:00:04Z four\n")
        assertEquals(listOf("stderr four"), next())
        // Marking the container exited with code 1 yields a note batch rather than a log line.
        StubState.container(WEB, "web", "exited", """, "ExitCode": 1, "FinishedAt": "${Instant.now()}"""")
        assertEquals(listOf("note — web exited with code 1. —"), next())
        // A destroy event stamped a second after now ends the flow after the removal note.
        StubState.append("events", "${Instant.now().epochSecond + 1}.000 $WEB destroy\n")
        assertEquals(listOf("note — web was removed. —"), next())
        following.join()
        assertNull(batches.receiveCatching().getOrNull())
    }

    @Test
    fun `follow refuses past maxFollowers and on a log it cannot read`() = runBlocking {
        StubState.container(WEB, "web", "running")
        StubState.write("logs/$WEB", "stdout 2026-12-15T10:00:00Z hello\n")
        val limited = DefaultDockerManager(maxFollowers = 1, batchMs = 20)
        val opened = Channel<Unit>(Channel.UNLIMITED)
        val open = launch { limited.follow(WEB, 1).onEach { opened.send(Unit) }.collect {} }
        // Waits for the first follow to emit, so its one slot is taken before the second call.
        withTimeout(20_000) { opened.receive() }
        assertEquals(429, assertFailsWith<DockerException> { limited.follow(WEB, 0).first() }.status)
        open.cancel()
        // JOB has neither a container nor a log file here, and follow reports 409.
        assertEquals(409, assertFailsWith<DockerException> { manager.follow(JOB, 10).first() }.status)
    }

    private companion object {
        const val WEB = "0123456789ab"
        const val JOB = "ba9876543210"
    }
}
