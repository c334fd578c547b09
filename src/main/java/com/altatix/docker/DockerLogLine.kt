package com.altatix.docker

/** One log line read from Docker, tagged with its time and stream. */
data class DockerLogLine(
    val at: Long,
    val stream: String,
    val text: String
) {
    /**
     * Known stream values; stream is a plain String, not limited to these.
     */
    companion object {
        const val STDOUT = "stdout"
        const val STDERR = "stderr"
        const val NOTE = "note"
    }
}
