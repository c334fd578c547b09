package com.altatix.process

import kotlin.time.Duration

/** Starts processes on this machine. */
interface Processes {
    /** Runs [spec] to its end, within [timeout]. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult

    /** Runs [spec] and hands each output line to [onLine], in the caller's coroutine, until the process ends. */
    suspend fun stream(spec: ProcessSpec, onLine: suspend (ProcessLine) -> Unit)
}
