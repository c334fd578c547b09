package com.altatix.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runInterruptible

/**
 * Reads the local Docker engine through the `docker` command line ([DockerCommands]):
 * the container inventory, a watch over it, and container log follows.
 */
class DefaultDockerManager(
    internal val commands: DockerCommands = LocalDockerCommands(),
    private val endpoint: DockerEndpoint = DockerEndpoint(commands),
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val retryMs: Long = 5_000L,
    internal val settleMs: Long = 250L,
    private val batchMs: Long = 50L,
    private val maxFollowers: Int = 48,
) : DockerManager {

    /** Log follows open right now. */
    private val followers = AtomicInteger(0)

    // ── Inventory ──────────────────────────────────────────────────────────

    override suspend fun inventory(root: Path?): DockerInventoryResponse = read(root).second

    override fun watch(root: Path?): Flow<DockerInventoryResponse> = channelFlow {
        val last = Ref.ObjectRef<DockerInventoryResponse?>()

        while (true) {
            val engine = WatchPublisher.publish(this@DefaultDockerManager, root, last, this)
            if (engine !is DockerEngine.Ready) {
                delay(retryMs)
                continue
            }
            // The container events are replayed from one second before the last read.
            val since = seconds(last.element!!.readAt - 1_000L)
            // Conflated: a burst of events leaves at most one pending wake-up, and the event text
            // is never used, so each wake-up costs one re-read.
            val changes = Channel<Unit>(Channel.CONFLATED)
            coroutineScope(WatchLoop(changes, this@DefaultDockerManager, since, engine, root, last, this))
            // The event stream ended: read once more, then retry after a pause.
            WatchPublisher.publish(this@DefaultDockerManager, root, last, this)
            delay(retryMs)
        }
    }

    // ── Logs ───────────────────────────────────────────────────────────────

    override fun follow(id: String, tail: Int): Flow<List<DockerLogLine>> = channelFlow {
        val engine = endpoint.engine()
        if (engine !is DockerEngine.Ready) throw DockerException(503, message(engine) ?: "")
        // Incrementing before the check keeps concurrent callers from all passing at the limit.
        // The rejected call undoes its own increment because it throws before the try whose
        // finally decrements.
        if (followers.incrementAndGet() > maxFollowers) {
            followers.decrementAndGet()
            throw DockerException(429, "There are too many open Docker log streams. Close a log and try again.")
        }
        try {
            // The live tail resumes where the history read ended.
            val (backlog, since) = history(engine.host, id, tail)
            if (backlog.isNotEmpty()) send(backlog)

            // Bounded: when the collector lags by 4_096 lines, runs() suspends on send instead of
            // growing memory.
            val lines = Channel<DockerLogLine>(LINES)
            coroutineScope {
                launch {
                    try {
                        runs(engine.host, id, since, lines)
                    } finally {
                        lines.close()
                    }
                }
                while (true) {
                    // Null once runs() has finished and closed the channel, which ends the flow.
                    val first = lines.receiveCatching().getOrNull() ?: break
                    val batch = ArrayList<DockerLogLine>()
                    batch += first
                    // Lines are delivered in batches, at most once per tick.
                    delay(batchMs)
                    // Drains whatever arrived during the batch window without waiting.
                    while (true) {
                        val next = lines.tryReceive().getOrNull() ?: break
                        batch += next
                    }
                    send(batch)
                }
            }
        } finally {
            followers.decrementAndGet()
        }
    }

    /**
     * Reads the last [tail] lines of both output streams, merged by their timestamps.
     * Returns the lines and the instant the live tail resumes from.
     */
    private suspend fun history(host: String, id: String, tail: Int): Pair<List<DockerLogLine>, Instant> {
        // Taken before the logs command, so with no history lines the live tail starts no later
        // than the history read.
        val settled = Instant.ofEpochMilli(clock())
        if (tail == 0) return emptyList<DockerLogLine>() to settled
        val read = commands.run(listOf("logs", "--timestamps", "--tail", tail.toString(), id), host)
        if (read.missing) throw DockerException(503, message(DockerEngine.Missing) ?: "")
        val lines = listOf(read.out to DockerLogLine.STDOUT, read.err to DockerLogLine.STDERR)
            .flatMap { (output, source) ->
                output.lineSequence().mapNotNull { line ->
                    stamped(line)?.let { (at, said) -> at to DockerLogLine(at.toEpochMilli(), source, said) }
                }.toList()
            }
            .sortedBy { (at, _) -> at }
        // Output from a failed command is kept when it still produced stamped lines.
        if (!read.ok && lines.isEmpty()) {
            throw DockerException(409, DockerEndpoint.said(read, "Docker could not read this container's log."))
        }
        // The last history timestamp becomes the resume point. runs() drops lines at or before it,
        // so a later line with that same timestamp is not delivered.
        return lines.map { (_, line) -> line } to (lines.lastOrNull()?.first ?: settled)
    }

    /**
     * Follows the live tail from [from]. A stream that ends while the container still runs
     * and had sent lines is resumed after a pause from the last timestamp read. Otherwise a
     * note is sent and the container's events are watched until it starts again or is removed.
     */
    private suspend fun runs(host: String, id: String, from: Instant, out: SendChannel<DockerLogLine>) {
        val since = Ref.ObjectRef<Instant>().apply { element = from }
        while (true) {
            val resumedFrom = since.element
            val read = Ref.IntRef()
            // Resuming only after output keeps a stream that ends at once from looping every
            // RESUME_MS.
            commands.lines(listOf("logs", "--follow", "--timestamps", "--since", resumedFrom.toString(), id), host)
                .collect(RunsCollector(out, this, resumedFrom, since, read))

            val state = commands.run(
                listOf(
                    "inspect", "--type", "container",
                    "--format", "{{.State.Status}}\t{{.State.ExitCode}}\t{{.State.FinishedAt}}\t{{.Name}}",
                    id,
                ),
                host,
            )
            if (!state.ok) {
                out.send(note("The container was removed."))
                return
            }
            // Padding guarantees four fields. For example, "exited\t1" yields code "1" and an
            // empty FinishedAt and name.
            val (status, code, finished, name) = state.out.trim().split('\t') + List(4) { "" }
            // Falls back to the first 12 characters of the id when the name is empty.
            val label = name.removePrefix("/").ifBlank { id.take(12) }
            if (status == "running" && read.element > 0) {
                // The container still runs: resume after a pause.
                delay(RESUME_MS)
                continue
            }
            if (status == "exited" || status == "dead") {
                out.send(note("$label exited with code ${code.ifBlank { "?" }}."))
            }
            // Wait for a start or a destroy, reading the events from the container's FinishedAt.
            val resumeAt = runCatching { Instant.parse(finished) }.getOrNull()
                ?.takeIf { it.toEpochMilli() > 0 }
                ?: Instant.ofEpochMilli(clock())
            val next = RunsMappedFlow(
                commands.lines(
                    listOf(
                        "events", "--since", seconds(resumeAt.toEpochMilli()),
                        "--format", "{{.Action}}",
                        "--filter", "container=$id",
                        "--filter", "event=start",
                        "--filter", "event=destroy",
                    ),
                    host,
                ),
            ).firstOrNull(RunsNextFilter())
            when (next) {
                "start" -> {
                    out.send(note("$label started again."))
                    // Resumes following from the last timestamp delivered, so no line is repeated.
                    continue
                }
                "destroy" -> out.send(note("$label was removed."))
                else -> Unit // the event stream ended
            }
            // Reached after a destroy or when the event stream ends. Returning closes the lines
            // channel and so ends the follow.
            return
        }
    }

    // ── The whole read ─────────────────────────────────────────────────────

    /** Reads the engine and, when it is ready, the inventory of its containers. */
    internal suspend fun read(root: Path?): Pair<DockerEngine, DockerInventoryResponse> {
        val engine = endpoint.engine()
        val readAt = clock()
        if (engine !is DockerEngine.Ready) {
            val (context, host) = when (engine) {
                is DockerEngine.Remote -> engine.context to null
                is DockerEngine.Stopped -> engine.context to engine.host.ifBlank { null }
                else -> null to null
            }
            return engine to DockerInventoryResponse(
                kind = kind(engine),
                context = context,
                host = host,
                message = message(engine),
                containers = emptyList(),
                readAt = readAt,
            )
        }
        val body = DockerInventoryResponse(
            kind = "ready",
            context = engine.context,
            host = engine.host,
            readAt = readAt,
        )

        val ids = commands.run(listOf("ps", "--all", "--quiet", "--no-trunc"), engine.host)
        if (!ids.ok) {
            val stopped = DockerEngine.Stopped(
                engine.context, engine.host,
                DockerEndpoint.said(ids, "Docker's engine did not list its containers."),
            )
            // A failing listing demotes the engine to Stopped, so watch() waits retryMs instead of
            // opening an event stream.
            return stopped to body.copy(kind = "stopped", message = stopped.message)
        }
        // The pattern drops blank and stray lines, and distinct() keeps a repeated id from being
        // inspected twice.
        val containerIds = ids.out.lineSequence().map { it.trim() }.filter { it.matches(ID) }.distinct().toList()
        if (containerIds.isEmpty()) return engine to body

        val inspected = commands.run(listOf("inspect", "--type", "container") + containerIds, engine.host)
        // Judged by the output, not the exit status, so a JSON array printed alongside a failure
        // still parses.
        if (!inspected.out.trimStart().startsWith("[")) {
            val stopped = DockerEngine.Stopped(
                engine.context, engine.host,
                DockerEndpoint.said(inspected, "Docker's engine did not describe its containers."),
            )
            return stopped to body.copy(kind = "stopped", message = stopped.message)
        }
        // The inspection is parsed on the IO dispatcher.
        val containers = runInterruptible(Dispatchers.IO) {
            DockerInspection.containers(inspected.out, root)
        }
        return engine to body.copy(containers = containers)
    }

    private fun note(text: String) = DockerLogLine(clock(), DockerLogLine.NOTE, "— $text —")

    private fun kind(engine: DockerEngine): String = when (engine) {
        DockerEngine.Missing -> "missing"
        is DockerEngine.Remote -> "remote"
        is DockerEngine.Stopped -> "stopped"
        is DockerEngine.Ready -> "ready"
    }

    private fun message(engine: DockerEngine): String? = when (engine) {
        DockerEngine.Missing ->
            "Docker's command line is not on this machine. Install Docker Desktop (or another engine), then refresh."
        is DockerEngine.Remote ->
            "The current Docker context, ${engine.context}, points at another machine (${engine.host}). " +
                "Only an engine on this machine is read: switch with `docker context use`, then refresh."
        is DockerEngine.Stopped -> engine.message
        is DockerEngine.Ready -> null
    }

    internal fun events(since: String): List<String> = listOf(
        "events", "--since", since, "--format", "{{.Action}}", "--filter", "type=container",
    ) + CHANGES.flatMap { listOf("--filter", "event=$it") }

    companion object {
        const val MAX_TAIL = 10_000
        private const val LINES = 4_096
        /** A dropped follow stream is resumed after this pause, not instantly. */
        private const val RESUME_MS = 500L
        /** Container events the inventory watch listens for. */
        private val CHANGES = listOf(
            "create", "start", "restart", "die", "stop", "kill", "pause",
            "unpause", "destroy", "rename", "health_status", "oom",
        )
        private val ID = Regex("[a-f0-9]{12,64}")

        /** Epoch seconds as `docker`'s `--since` expects them. */
        private fun seconds(ms: Long) = "%d.%03d".format(Locale.ROOT, ms / 1_000, ms % 1_000)

        /** A timestamped `docker` line: the ISO Instant, one space, the container's bytes. */
        fun stamped(line: String): Pair<Instant, String>? {
            val space = line.indexOf(' ')
            val stamp = if (space < 0) line else line.substring(0, space)
            // A cheap check before parsing: 20 characters is the shortest ISO instant,
            // "YYYY-MM-DDTHH:MM:SSZ". A line with no space yields an empty message.
            if (stamp.length < 20 || !stamp[0].isDigit()) return null
            val at = runCatching { Instant.parse(stamp) }.getOrNull() ?: return null
            return at to (if (space < 0) "" else line.substring(space + 1))
        }
    }
}
