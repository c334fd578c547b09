/*
 * Works out the engine state in at most two docker calls. Context inspect gives the current
 * context's name and host, which yields Missing, Stopped or Remote early. Only a local unix or
 * npipe socket is then probed, with a version query through that host, to choose Ready or Stopped.
 */
package com.altatix.docker

/** Tells the state of the engine that the current Docker context points at. */
class DockerEndpoint(private val commands: DockerCommands) {

    suspend fun engine(): DockerEngine {
        val current = commands.run(listOf("context", "inspect", "--format", "{{.Name}}\t{{.Endpoints.docker.Host}}"))
        if (current.missing) return DockerEngine.Missing
        // Two blanks are appended so destructuring never fails; output with no tab, or none at
        // all, leaves host blank and so gives Stopped.
        val (context, host) = current.out.trim().split('\t') + List(2) { "" }
        // A context that cannot be read leaves the context and host blank.
        if (!current.ok || host.isBlank()) return DockerEngine.Stopped("", "", said(current, NOT_RUNNING))
        // Only a socket on this machine is asked further.
        if (!host.startsWith("unix://") && !host.startsWith("npipe://")) return DockerEngine.Remote(context, host)
        val version = commands.run(listOf("version", "--format", "{{.Server.Version}}"), host)
        return if (version.ok) {
            DockerEngine.Ready(context, host)
        } else {
            DockerEngine.Stopped(context, host, said(version, NOT_RUNNING))
        }
    }

    companion object {
        private const val NOT_RUNNING = "Docker's engine is not running. Start Docker, then refresh."

        /** What Docker said: its error output, else its output, else [fallback]. */
        fun said(result: CommandResult, fallback: String): String =
            result.err.trim().ifEmpty { result.out.trim() }.ifEmpty { fallback }
    }
}
