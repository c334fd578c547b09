/*
 * Presents an output-line flow as a string flow by collecting the source through a
 * RunsMapCollector wrapped around the caller's collector.
 */
package com.altatix.docker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunsMappedFlow(private val source: Flow<OutputLine>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(RunsMapCollector(collector))
    }
}
