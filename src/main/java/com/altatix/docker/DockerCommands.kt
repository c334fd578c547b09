package com.altatix.docker

import kotlinx.coroutines.flow.Flow

/** The seam between Docker loading (logic) and the `docker` CLI (a platform boundary). */
interface DockerCommands {
    /** Runs `docker <args>` to completion, optionally against a `host` (e.g. `ssh://user@box`). */
    suspend fun run(args: List<String>, host: String? = null): CommandResult

    /** Streams `docker <args>` output line by line, optionally against a `host`. */
    fun lines(args: List<String>, host: String?): Flow<OutputLine>
}
