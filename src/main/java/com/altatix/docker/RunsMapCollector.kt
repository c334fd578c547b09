/*
 * Lets an OutputLine flow feed a string collector; which stream a line came from is lost.
 */
package com.altatix.docker

import kotlinx.coroutines.flow.FlowCollector

/** Emits each line's text, trimmed, to [downstream]. */
internal class RunsMapCollector(private val downstream: FlowCollector<String>) : FlowCollector<OutputLine> {
    override suspend fun emit(value: OutputLine) {
        downstream.emit(value.text.trim())
    }
}
