package com.altatix.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

/** Container operations against a Docker engine. */
interface DockerManager {
    /** A snapshot of the engine presence and the containers. */
    suspend fun inventory(root: Path?): DockerInventoryResponse

    /** Inventory snapshots as a flow. */
    fun watch(root: Path?): Flow<DockerInventoryResponse>

    /** Follows the logs of container `id`; `tail` bounds the backlog replayed before following. */
    fun follow(id: String, tail: Int): Flow<List<DockerLogLine>>
}
