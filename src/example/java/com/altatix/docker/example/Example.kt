/*
 * Command-line driver for DefaultDockerManager: the first argument picks inventory, watch or logs,
 * and the result, each snapshot or each log batch is printed. A DockerException is printed as its
 * status and message.
 */
package com.altatix.docker.example

import com.altatix.docker.DefaultDockerManager
import com.altatix.docker.DockerException
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.runBlocking

/** Prints `inventory [ROOT]`, each snapshot of `watch [ROOT]`, or each batch of `logs ID [TAIL]`. */
fun main(args: Array<String>) = runBlocking {
    val manager = DefaultDockerManager()
    // For logs, the second argument is the container id, so this path goes unused.
    val root = args.getOrNull(1)?.let { Path.of(it) }
    try {
        when (args.firstOrNull()) {
            "inventory" -> println(manager.inventory(root))
            "watch" -> manager.watch(root).collect { println(it) }
            "logs" -> manager.follow(args[1], args.getOrNull(2)?.toInt() ?: 100).collect { batch ->
                batch.forEach { println("${Instant.ofEpochMilli(it.at)} ${it.stream} ${it.text}") }
            }
            else -> println("Usage: inventory [ROOT] | watch [ROOT] | logs ID [TAIL]")
        }
    } catch (e: DockerException) {
        println("${e.status} ${e.message}")
    }
}
