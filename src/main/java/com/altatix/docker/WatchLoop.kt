/*
 * Follows the engine's event stream from since and republishes the inventory after each change. A
 * launched child turns event lines into change signals. It closes the channel when the stream ends
 * or throws, and that ends the loop below.
 */
package com.altatix.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

internal class WatchLoop(
    private val changes: Channel<Unit>,
    private val manager: DefaultDockerManager,
    private val since: String,
    private val engine: DockerEngine.Ready,
    private val root: Path?,
    private val last: Ref.ObjectRef<DockerInventoryResponse?>,
    private val scope: ProducerScope<DockerInventoryResponse>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            try {
                manager.commands.lines(manager.events(since), engine.host)
                    .collect(WatchChangeCollector(changes))
            } catch (_: DockerException) {
                // Watch stream ends cleanly; bail out.
            } finally {
                // Closing in finally also covers cancellation and exceptions other than
                // DockerException, so the for loop always finishes.
                changes.close()
            }
        }
        for (ignored in changes) {
            // Waits settleMs after each signal, then publishes through WatchPublisher with the
            // shared last snapshot.
            delay(manager.settleMs)
            WatchPublisher.publish(manager, root, last, scope)
        }
    }

}
