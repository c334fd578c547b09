/*
 * Starts local processes two ways: run waits, under a timeout, for the process to end and returns
 * both outputs capped by capture, while stream passes each line through a bounded channel to a
 * suspend callback. Both go through start, which edits the inherited environment and turns a
 * launch IOException into ProcessFailure.NotStarted. Both end in destroy, which kills the whole
 * process tree so no reader stays blocked on a pipe.
 */
package com.altatix.process

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs processes on this machine. Each stream's output past [maxOutput] bytes is counted, not kept.
 * The blocking reads and waits run on the IO dispatcher.
 */
class LocalProcesses(private val maxOutput: Int) : Processes {

    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = withContext(Dispatchers.IO) {
        val process = start(spec)
        try {
            // Both pipes are read at once, so a process that fills one of them is not stuck.
            val output = async { capture(process.inputStream) }
            val errors = async { capture(process.errorStream) }
            // runInterruptible lets cancellation interrupt the blocking wait; the timeout is cut
            // down to whole milliseconds.
            val ended = runInterruptible { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
            // On timeout the finally block kills the process, so both capture readers reach end of
            // stream and the scope can finish before the exception leaves.
            if (!ended) throw ProcessFailure.TimedOut(timeout)
            val (out, outDropped) = output.await()
            val (err, errDropped) = errors.await()
            // dropped sums both streams: 10 bytes over the cap on stdout and 5 on stderr give 15.
            ProcessResult(process.exitValue(), out, err, outDropped + errDropped)
        } finally {
            // Ends the readers too, which the scope waits for.
            destroy(process)
        }
    }

    override suspend fun stream(spec: ProcessSpec, onLine: suspend (ProcessLine) -> Unit) {
        val process = withContext(Dispatchers.IO) { start(spec) }
        coroutineScope {
            // Holds at most LINES lines, so readers suspend on send while onLine lags.
            val lines = Channel<ProcessLine>(LINES)
            val readers = listOf(process.inputStream to false, process.errorStream to true).map { (input, error) ->
                launch(Dispatchers.IO) {
                    input.bufferedReader().useLines { all -> all.forEach { lines.send(ProcessLine(it, error)) } }
                }
            }
            // The channel closes only after both readers finish, so the loop below ends when both
            // pipes are drained, not at the first.
            launch {
                readers.joinAll()
                lines.close()
            }
            try {
                // onLine runs here, in the caller's coroutine.
                for (line in lines) onLine(line)
                runInterruptible(Dispatchers.IO) { process.waitFor() }
            } finally {
                // A caller that is cancelled or stops early leaves no process behind, and the
                // blocked readers see the end of their pipes.
                destroy(process)
            }
        }
    }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command)
        builder.environment().apply {
            // Removals run before putAll, so a name in both unset and env ends up with env's
            // value.
            spec.unset.forEach { remove(it) }
            putAll(spec.env)
        }
        return try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted(spec.command, e)
        }
    }

    private fun capture(input: InputStream): Pair<String, Long> {
        val kept = ByteArrayOutputStream()
        var dropped = 0L
        val buffer = ByteArray(8_192)
        input.use {
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                // Keeps at most maxOutput bytes in all: with maxOutput 10, reads of 8 and 8 keep 8
                // then 2 and drop 0 then 6.
                val room = (maxOutput - kept.size()).coerceIn(0, read)
                kept.write(buffer, 0, room)
                dropped += read - room
            }
        }
        return kept.toString(Charsets.UTF_8) to dropped
    }

    private fun destroy(process: Process) {
        // Children first: one left running would hold the pipes open.
        process.descendants().forEach { it.destroyForcibly() }
        // Killed through its handle, which leaves the pipes open: the readers then see their end
        // instead of failing on a stream closed under them.
        process.toHandle().destroyForcibly()
    }

    private companion object {
        /** Lines read ahead of the caller before the readers wait. */
        const val LINES = 1_024
    }
}
