/*
 * Unchecked error carrying a numeric status alongside its message.
 */
package com.altatix.docker

class DockerException(
    val status: Int,
    override val message: String
) : RuntimeException(message)
