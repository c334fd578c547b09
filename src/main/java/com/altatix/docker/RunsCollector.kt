/*
 * Sends each output line to the out channel as a DockerLogLine. A line whose timestamp parses is
 * kept only if it is later than from. It then moves the shared last mark forward, adds one to read
 * and keeps its stdout or stderr stream. A non-blank line without a timestamp goes out as a note
 * stamped with the manager's clock.
 */
package com.altatix.docker

import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class RunsCollector(
    private val out: SendChannel<DockerLogLine>,
    private val manager: DefaultDockerManager,
    private val from: Instant,
    private val last: Ref.ObjectRef<Instant>,
    private val read: Ref.IntRef,
) : FlowCollector<OutputLine> {
    override suspend fun emit(line: OutputLine) {
        val stamped = DefaultDockerManager.stamped(line.text)
        if (stamped == null) {
            if (line.text.isNotBlank()) {
                out.send(DockerLogLine(manager.clock(), DockerLogLine.NOTE, line.text))
            }
            return
        }
        val (at, text) = stamped
        // A stamp equal to from is dropped as well as earlier ones.
        if (!at.isAfter(from)) return
        if (at.isAfter(last.element)) last.element = at
        read.element += 1
        out.send(
            DockerLogLine(
                at.toEpochMilli(),
                if (line.stream == OutputLine.Stream.STDERR) DockerLogLine.STDERR else DockerLogLine.STDOUT,
                text,
            ),
        )
    }
}
