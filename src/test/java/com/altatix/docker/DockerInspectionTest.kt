/*
 * Tests parsing on literal strings, with no process run: DockerInspection.containers for ports,
 * kept fields and bad JSON, and DefaultDockerManager.stamped for timestamp splitting.
 */
package com.altatix.docker

import com.altatix.client.response.docker.DockerPortResponse
import java.time.Instant
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DockerInspectionTest {

    @Test
    fun `ports list published ones first, one per host port`() {
        // Published ports come first. 8080 with null bindings and 9000/tcp with a blank host port
        // are unpublished and come last without host fields, and 8080 reads as tcp.
        val ports = """{"53/udp": [{"HostIp": "", "HostPort": "5353"}], "8080": null,
            "9000/tcp": [{"HostIp": "0.0.0.0", "HostPort": ""}],
            "443/tcp": [{"HostIp": "0.0.0.0", "HostPort": "8443"}, {"HostIp": "::", "HostPort": "8443"}]}"""
        val json = """[{"Id": "0123456789ab", "NetworkSettings": {"Ports": $ports}}]"""
        // 443 binds one host port twice and yields one entry that keeps the first binding's host
        // IP; a blank HostIp becomes null.
        assertEquals(
            listOf(
                DockerPortResponse(53, "udp", null, 5353),
                DockerPortResponse(443, "tcp", "0.0.0.0", 8443),
                DockerPortResponse(8080, "tcp"),
                DockerPortResponse(9000, "tcp"),
            ),
            DockerInspection.containers(json, null).single().ports,
        )
    }

    @Test
    fun `containers keep only what applies to them`() {
        val json = """[
            {"Id": "not-an-id", "Name": "/stray"},
            {"Id": "aaaaaaaaaaaa", "Name": "/up", "State": {"Status": "running", "ExitCode": 0, "Health": {"Status": "none"}}},
            {"Id": "bbbbbbbbbbbb", "Name": "/down", "State": {"Status": "dead", "ExitCode": 137, "Health": {"Status": "unhealthy"}}}
        ]"""
        // The entry with id not-an-id is dropped, and the others come back down first, though up
        // is listed first.
        val (down, up) = DockerInspection.containers(json, null)
        assertEquals(listOf("down", "up"), listOf(down.name, up.name))
        assertEquals(137 to "unhealthy", down.exitCode to down.health)
        // A running container's exit code 0 and a health of none both come back null.
        assertEquals(null to null, up.exitCode to up.health)
    }

    @Test
    fun `unreadable JSON is a 503`() {
        assertEquals(503, assertFailsWith<DockerException> { DockerInspection.containers("[{", null) }.status)
    }

    @Test
    fun `stamped splits a timestamp from its text`() {
        assertEquals(
            Instant.parse("2026-12-15T10:00:00.123456789Z") to "said so",
            DefaultDockerManager.stamped("2026-12-15T10:00:00.123456789Z said so"),
        )
        assertEquals(Instant.parse("2026-12-15T10:00:00Z") to "", DefaultDockerManager.stamped("2026-12-15T10:00:00Z"))
        assertNull(DefaultDockerManager.stamped("Error: 2026-12-15T10:00:00Z"))
        assertNull(DefaultDockerManager.stamped("2026-12-15T99:00:00Z not a time"))
    }
}
