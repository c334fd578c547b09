/*
 * Sealed set of engine states; only Missing carries no context or host, and Stopped adds a
 * message.
 */
package com.altatix.docker

sealed interface DockerEngine {
    data class Ready(val context: String, val host: String) : DockerEngine

    data class Stopped(val context: String, val host: String, val message: String) : DockerEngine

    /** An engine reached through a remote `host`. */
    data class Remote(val context: String, val host: String) : DockerEngine

    data object Missing : DockerEngine
}
