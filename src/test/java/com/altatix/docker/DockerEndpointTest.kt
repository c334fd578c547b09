/*
 * Checks each engine outcome through the inventory kind it yields (stopped, remote or missing),
 * and checks that follow refuses with 503 unless the engine is ready.
 */
package com.altatix.docker

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DockerEndpointTest {

    @BeforeEach
    fun reset() = StubState.reset()

    @Test
    fun `an engine that is not running is stopped, with what Docker said`() = runBlocking {
        StubState.write("stopped", "")
        // The asserted message is Docker's own error text, so said preferred it over the fallback.
        val view = DefaultDockerManager().inventory(null)
        assertEquals("stopped", view.kind)
        assertEquals(
            "Cannot connect to the Docker daemon at unix:///var/run/docker.sock. Is the docker daemon running?",
            view.message,
        )
    }

    @Test
    fun `a context on another machine is remote`() = runBlocking {
        StubState.write("context", "box\tssh://user@box\n")
        val view = DefaultDockerManager().inventory(null)
        assertEquals("remote", view.kind)
        assertEquals("box", view.context)
        // A remote view names the context but not its host.
        assertNull(view.host)
        assertTrue(view.message!!.contains("context, box,"))
    }

    @Test
    fun `no docker at all is missing`() = runBlocking {
        // With no executable, the context query comes back missing, so no other call is made.
        assertEquals("missing", DefaultDockerManager(LocalDockerCommands(executable = null)).inventory(null).kind)
    }

    @Test
    fun `follow needs a ready engine`() = runBlocking {
        StubState.write("stopped", "")
        // A stopped engine makes follow fail on its first collection, with status 503.
        val error = assertFailsWith<DockerException> { DefaultDockerManager().follow("0123456789ab", 10).first() }
        assertEquals(503, error.status)
    }
}
