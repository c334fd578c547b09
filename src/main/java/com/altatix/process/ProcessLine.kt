package com.altatix.process

/** One line of a running process's output; [error] is true for stderr. */
data class ProcessLine(val text: String, val error: Boolean)
