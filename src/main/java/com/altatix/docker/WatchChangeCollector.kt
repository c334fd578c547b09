/*
 * Signals changes once per output line and ignores its content. trySend never suspends, so the
 * signal is dropped if the channel is full or closed.
 */
package com.altatix.docker

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class WatchChangeCollector(
    private val changes: Channel<Unit>,
) : FlowCollector<OutputLine> {
    override suspend fun emit(value: OutputLine) {
        changes.trySend(Unit)
    }
}
