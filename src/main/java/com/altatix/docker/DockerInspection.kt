/*
 * Turns a JSON document of Docker container details into sorted DockerContainerResponse records.
 * containers parses the text once, canonicalises the optional root directory, and hands each
 * element to container. container skips entries without a valid Id and reads status, timing,
 * Compose labels, ports and networks through the helpers time, label and ports. Root-related
 * fields come from inside and relative, which compare real paths against that canonical root, so
 * symlinked paths still match. No state is kept between calls beyond the immutable mapper and
 * patterns.
 */
package com.altatix.docker

import com.altatix.client.response.docker.DockerContainerResponse
import com.altatix.client.response.docker.DockerPortResponse
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path
import java.time.Instant

object DockerInspection {
    private val JSON = JsonMapper.builder().build()
    /**
     * Only lowercase hex of 12 to 64 characters counts as an Id; any other element is dropped by
     * container.
     */
    private val ID = Regex("[a-f0-9]{12,64}")

    /**
     * Prefix for the Compose labels read through label, so label(labels, "service") reads
     * com.docker.compose.service.
     */
    private const val COMPOSE = "com.docker.compose."

    // States for which the exit code is reported
    private val ENDED = setOf("exited", "dead")

    fun containers(json: String, root: Path?): List<DockerContainerResponse> {
        val nodes = try {
            JSON.readTree(json)
        } catch (error: Exception) {
            // Any parse failure becomes a DockerException with status 503, and the parser's own
            // message is not passed on.
            throw DockerException(503, "Docker returned container details that could not be read.")
        }
        // If the root cannot be resolved it becomes null, which leaves configPath null and inRoot
        // false for every container.
        val canonical = root?.let { runCatching { it.toRealPath() }.getOrNull() }
        // Containers with a project come first, ordered by project, then service (or name), then
        // replica number with 0 for none, then name; containers without a project follow.
        return nodes.mapNotNull { container(it, canonical) }.sortedWith(
            compareBy<DockerContainerResponse> { it.project == null }
                .thenBy { it.project }
                .thenBy { it.service ?: it.name }
                .thenBy { it.replica ?: 0 }
                .thenBy { it.name }
        )
    }

    private fun container(node: JsonNode, root: Path?): DockerContainerResponse? {
        val id = node.path("Id").asString("")
        if (!ID.matches(id)) return null
        val state = node.path("State")
        val labels = node.path("Config").path("Labels")
        val workingDir = label(labels, "project.working_dir")
        val configFiles = label(labels, "project.config_files")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()
        val binds = node.path("Mounts")
            .filter { it.path("Type").asString("") == "bind" }
            .map { it.path("Source").asString("") }
        val status = state.path("Status").asString("unknown")
        // A leading slash is stripped from the name; a blank name falls back to the first 12 Id
        // characters.
        val name = node.path("Name").asString("").removePrefix("/").ifBlank { id.take(12) }
        val image = node.path("Config").path("Image").asString("")
        val health = state.path("Health").path("Status")
            .takeIf { it.isString }
            ?.asString()
            ?.takeIf { it.isNotBlank() && it != "none" }
        // A non-numeric ExitCode gives null even for an ended container.
        val exitCode = state.path("ExitCode").takeIf { it.isNumber && status in ENDED }?.asInt()
        val restartCount = node.path("RestartCount").asInt(0)
        val created = time(node.path("Created"))
        val startedAt = time(state.path("StartedAt"))
        val finishedAt = time(state.path("FinishedAt"))
        val project = label(labels, "project")
        val service = label(labels, "service")
        val replica = label(labels, "container-number")?.toIntOrNull()
        // The first config file that resolves under root, given as a root-relative path.
        val configPath = root?.let { actual ->
            configFiles.firstNotNullOfOrNull { relative(it, actual) }
        }
        // True when the working directory, any config file or any bind-mount source resolves under
        // root.
        val inRoot = root != null && (listOfNotNull(workingDir) + configFiles + binds).any {
            inside(it, root)
        }
        val ports = ports(node.path("NetworkSettings").path("Ports"))
        val networks = node.path("NetworkSettings").path("Networks").propertyNames().sorted()
        return DockerContainerResponse(
            id, name, image, status, health, exitCode, restartCount, created, startedAt, finishedAt,
            project, service, replica, configPath, inRoot, ports, networks,
        )
    }

    /**
     * Published ports sort ahead of unpublished ones, then by container port and protocol.
     */
    private fun ports(node: JsonNode): List<DockerPortResponse> = node.properties().flatMap { (key, bindings) ->
        val port = key.substringBefore('/').toIntOrNull() ?: return@flatMap emptyList()
        // A key without a slash, such as "80", keeps port 80 and defaults the protocol to tcp; a
        // non-numeric port drops the key entirely.
        val protocol = key.substringAfter('/', "tcp")
        val published = if (bindings.isArray) {
            bindings.mapNotNull { binding ->
                val hostPort = binding.path("HostPort").asString("").toIntOrNull() ?: return@mapNotNull null
                DockerPortResponse(
                    port, protocol, binding.path("HostIp").asString("").takeIf { it.isNotBlank() }, hostPort,
                )
            }
        } else {
            emptyList()
        }
        // Bindings that share a host port collapse to the first one; a port with no usable binding
        // still appears once, unpublished.
        published.distinctBy { it.hostPort }.ifEmpty {
            listOf(DockerPortResponse(port, protocol))
        }
    }.sortedWith(compareBy({ it.hostPort == null }, { it.containerPort }, { it.protocol }))

    /**
     * Only strings that parse as ISO-8601 instants count; results at or before the epoch, such as
     * a year-1 timestamp, become null.
     */
    private fun time(node: JsonNode): Long? = node.takeIf { it.isString }?.asString()
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        ?.takeIf { it > 0L }

    /**
     * Missing or unresolvable paths count as outside rather than throwing.
     */
    private fun inside(value: String, root: Path): Boolean = value.isNotBlank() &&
        runCatching { Path.of(value).toRealPath().startsWith(root) }.getOrDefault(false)

    private fun relative(value: String, root: Path): String? {
        val path = runCatching { Path.of(value).toRealPath() }.getOrNull() ?: return null
        if (!path.startsWith(root)) return null
        // Backslashes become slashes, so conf\app.yml is reported as conf/app.yml.
        return root.relativize(path).toString().replace('\\', '/')
    }

    private fun label(labels: JsonNode, name: String): String? {
        val node = labels.path(COMPOSE + name)
        // Missing, non-string or blank labels all read as null.
        return node.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
    }
}
