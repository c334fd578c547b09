package com.altatix.docker

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration.Companion.milliseconds

/**
 * Runs `docker` installed on this machine.
 *
 * Docker is found in your PATH, with manual installs, Docker Desktop and
 * Rancher Desktop all covered.
 *
 * Calls are bounded by [timeoutMs], and inherited `DOCKER_CONTEXT` is cleared.
 */
public class LocalDockerCommands(
    private val executable: Path? = find(System.getenv("PATH"), System.getProperty("user.home")),
    private val timeoutMs: Long = 10_000,
    private val processes: Processes = LocalProcesses(MAX_OUTPUT),
) : DockerCommands {

    override suspend fun run(args: List<String>, host: String?): CommandResult {
        // No executable yields MISSING, the same as a process that fails to start.
        val spec = command(args, host) ?: return CommandResult.MISSING
        try {
            val answer = processes.run(spec, timeoutMs.milliseconds)
            // An answer that was cut short is refused rather than returned.
            if (answer.dropped > 0) throw DockerException(503, "Docker's answer is too large to read safely.")
            return CommandResult(answer.exitCode, answer.output, answer.errors)
        } catch (e: ProcessFailure.NotStarted) {
            return CommandResult.MISSING
        } catch (e: ProcessFailure.TimedOut) {
            // Whole seconds by integer division: the default 10_000 ms reads as 10 seconds.
            throw DockerException(503, "Docker did not answer within ${timeoutMs / 1000} seconds.")
        }
    }

    override fun lines(args: List<String>, host: String?): Flow<OutputLine> = flow {
        // Built once so a missing executable and a failed start raise the same error.
        val missing = DockerException(503, "Docker's command line is not installed on this machine.")
        try {
            val spec = command(args, host) ?: throw missing
            processes.stream(spec, onLine = { line ->
                emit(OutputLine(if (line.error) OutputLine.Stream.STDERR else OutputLine.Stream.STDOUT, line.text))
            })
        } catch (e: ProcessFailure.NotStarted) {
            throw missing
        }
    }

    private fun command(args: List<String>, host: String?): ProcessSpec? {
        val docker = executable ?: return null
        // Docker's own directory goes before the inherited PATH, so tools beside it are found
        // first.
        val path = listOfNotNull(docker.parent?.toString(), System.getenv("PATH"))
            .joinToString(File.pathSeparator)
        val env = mapOf("PATH" to path) + listOfNotNull(host?.let { "DOCKER_HOST" to it })
        // Clearing DOCKER_CONTEXT keeps a context chosen in the caller's shell from redirecting
        // the call.
        return ProcessSpec(listOf(docker.toString()) + args, env = env, unset = setOf("DOCKER_CONTEXT"))
    }

    public companion object {
        /**
         * A 32 MiB (2^25 bytes) cap on captured output.
         */
        private const val MAX_OUTPUT = 33_554_432

        /**
         * Finds `docker` by walking your PATH and then the places Docker
         * Desktop, Rancher Desktop, Homebrew and the OS installer put it.
         */
        public fun find(path: String?, home: String): Path? {
            val name = if (System.getProperty("os.name").startsWith("Windows")) "docker.exe" else "docker"
            // PATH entries are tried in order before the fallbacks; blank entries are dropped, and
            // a null PATH leaves only the fallbacks.
            return (path.orEmpty().split(File.pathSeparator).filter(String::isNotBlank) + listOf(
                "/usr/local/bin",
                "/opt/homebrew/bin",
                "$home/.docker/bin",
                "/Applications/Docker.app/Contents/Resources/bin",
                "$home/.rd/bin",
                "/usr/bin",
            )).asSequence().map { Path.of(it, name) }.firstOrNull(Files::isExecutable)
        }
    }
}
