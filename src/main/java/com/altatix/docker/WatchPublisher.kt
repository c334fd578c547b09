/*
 * One step of a watch loop: manager.read supplies the engine and a view, the view goes into the
 * producer's channel only if it changed, and the engine is handed back to the caller.
 */
package com.altatix.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

internal object WatchPublisher {

    /** Reads the inventory, sends it when it differs from [last], records it as [last] and returns the engine. */
    suspend fun publish(
        manager: DefaultDockerManager,
        root: Path?,
        last: Ref.ObjectRef<DockerInventoryResponse?>,
        scope: ProducerScope<DockerInventoryResponse>,
    ): DockerEngine {
        val (engine, view) = manager.read(root)
        // readAt changes on every read, so it is blanked on both sides; a view is sent only
        // when something else differs, and it is still recorded as last.
        if (last.element?.copy(readAt = 0) != view.copy(readAt = 0)) scope.send(view)
        // Recorded even when not sent, so last carries the newest readAt.
        last.element = view
        return engine
    }
}
