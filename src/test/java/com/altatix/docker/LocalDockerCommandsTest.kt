/*
 * Tests LocalDockerCommands with small sh scripts named docker, written into a temporary folder.
 * It covers exit codes and outputs, the 503 refusals and MISSING result, the DOCKER_HOST and
 * DOCKER_CONTEXT environment, stream tags, cleanup after cancellation and the PATH search.
 */
package com.altatix.docker

import com.altatix.process.LocalProcesses
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LocalDockerCommandsTest {

    @TempDir
    lateinit var dir: Path

    /**
     * name may hold a subfolder, which is created, so several docker scripts can sit on one PATH.
     */
    private fun script(body: String, name: String = "docker"): Path {
        val file = dir.resolve(name)
        Files.createDirectories(file.parent)
        Files.writeString(file, "#!/bin/sh\n$body\n")
        file.toFile().setExecutable(true)
        return file
    }

    @Test
    fun `run returns the exit code and both outputs`() = runBlocking {
        val commands = LocalDockerCommands(script("echo \"out \$1\"; echo err >&2; exit 3"))
        assertEquals(CommandResult(3, "out ps\n", "err\n"), commands.run(listOf("ps")))
    }

    @Test
    fun `run and lines refuse what they cannot use`() = runBlocking {
        // sleep 5 outlives the 200 ms timeout, and run reports it as a 503 DockerException.
        val slow = LocalDockerCommands(script("sleep 5"), timeoutMs = 200)
        assertEquals(503, assertFailsWith<DockerException> { slow.run(listOf("ps")) }.status)
        // 100 bytes meet a 10-byte cap; output that had to be dropped is refused with 503.
        val large = LocalDockerCommands(script("head -c 100 /dev/zero"), processes = LocalProcesses(10))
        assertEquals(503, assertFailsWith<DockerException> { large.run(listOf("ps")) }.status)
        val absent = LocalDockerCommands(dir.resolve("absent"))
        // run turns a missing executable into CommandResult.MISSING, while lines throws 503.
        assertEquals(CommandResult.MISSING, absent.run(listOf("ps")))
        assertEquals(503, assertFailsWith<DockerException> { absent.lines(listOf("events"), null).toList() }.status)
    }

    @Test
    fun `host becomes DOCKER_HOST and an inherited DOCKER_CONTEXT is cleared`() = runBlocking {
        val commands = LocalDockerCommands(script("echo \"\$DOCKER_HOST \${DOCKER_CONTEXT:-cleared}\""))
        assertEquals("tcp://box:2375 cleared\n", commands.run(listOf("ps"), "tcp://box:2375").out)
    }

    @Test
    fun `lines tags each line with its stream`() = runBlocking {
        val lines = LocalDockerCommands(script("echo one; echo two >&2")).lines(listOf("logs"), null).toList()
        // Compared as sets, since the two pipes are read at once and their order is not fixed.
        assertEquals(
            setOf(OutputLine(OutputLine.Stream.STDOUT, "one"), OutputLine(OutputLine.Stream.STDERR, "two")),
            lines.toSet(),
        )
    }

    @Test
    fun `a cancelled lines collection leaves no process running`() = runBlocking {
        // The script writes its pid beside itself, and exec keeps that pid for sleep, so the file
        // names the process that must end.
        val docker = script("echo \$\$ > \"\$0.pid\"; echo started; exec sleep 30")
        val started = CompletableDeferred<Unit>()
        val collecting = launch { LocalDockerCommands(docker).lines(listOf("events"), null).collect { started.complete(Unit) } }
        started.await()
        withTimeout(5_000) { collecting.cancelAndJoin() }
        val pid = Files.readString(Path.of("$docker.pid")).trim().toLong()
        // get throws if the process is still alive after 5 seconds; a pid already gone passes at
        // once.
        ProcessHandle.of(pid).ifPresent { it.onExit().get(5, TimeUnit.SECONDS) }
    }

    @Test
    fun `find takes the first executable docker on PATH`() {
        // A plain file named docker that is not executable comes first on the path and must be
        // skipped.
        Files.createDirectories(dir.resolve("plain"))
        Files.writeString(dir.resolve("plain/docker"), "")
        val first = script("exit 0", "first/docker")
        script("exit 0", "second/docker")
        val path = listOf("plain", "first", "second").joinToString(File.pathSeparator) { dir.resolve(it).toString() }
        assertEquals(first, LocalDockerCommands.find(path, dir.toString()))
    }
}
