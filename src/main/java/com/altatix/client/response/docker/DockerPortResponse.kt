package com.altatix.client.response.docker

/** A container port, and where it is published on the host when it is. */
data class DockerPortResponse(
    val containerPort: Int,
    val protocol: String,
    val hostIp: String? = null,
    val hostPort: Int? = null,
)
