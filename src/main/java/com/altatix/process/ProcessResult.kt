package com.altatix.process

/** A finished process: its exit code, its stdout and stderr, and how many bytes past the cap were dropped. */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String,
    val dropped: Long,
)
