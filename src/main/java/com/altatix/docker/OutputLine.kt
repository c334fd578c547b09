package com.altatix.docker

/** One line of a running command's output, tagged with the stream it came from. */
public data class OutputLine(val stream: Stream, val text: String) {
    /**
     * Lets callers tell error output from normal output in one flow.
     */
    public enum class Stream { STDOUT, STDERR }
}
