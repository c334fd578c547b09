package com.altatix.client.response.docker

/** One container as `docker inspect` describes it; times are epoch milliseconds. */
data class DockerContainerResponse(
    val id: String,
    val name: String,
    val image: String,
    val status: String,
    val health: String?,
    val exitCode: Int?,
    val restartCount: Int,
    val created: Long?,
    val startedAt: Long?,
    val finishedAt: Long?,
    val project: String?,
    val service: String?,
    val replica: Int?,
    val configPath: String?,
    val inRoot: Boolean,
    val ports: List<DockerPortResponse>,
    val networks: List<String>,
)
