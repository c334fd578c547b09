package com.altatix.process

/** A command line to start; [env] is set on top of the inherited environment, less the names in [unset]. */
data class ProcessSpec(
    val command: List<String>,
    val env: Map<String, String> = emptyMap(),
    val unset: Set<String> = emptySet(),
)
