package com.altatix.client.response.docker

/** The engine's state and, when it is ready, its containers, as read at [readAt]. */
data class DockerInventoryResponse(
    val kind: String,
    val context: String?,
    val host: String?,
    val message: String? = null,
    val containers: List<DockerContainerResponse> = emptyList(),
    val readAt: Long,
)
