/*
 * Sets up the files under the DOCKER_STUB_STATE folder. reset empties it and recreates containers
 * and logs, write replaces a file whole and append grows one. container writes a minimal inspect
 * record whose further State fields come as a JSON fragment.
 */
package com.altatix.docker

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/** The state folder of the stand-in stubs/docker, which the build names in DOCKER_STUB_STATE. */
object StubState {
    private val dir: Path = Path.of(System.getenv("DOCKER_STUB_STATE"))

    fun reset() {
        dir.toFile().deleteRecursively()
        Files.createDirectories(dir.resolve("containers"))
        Files.createDirectories(dir.resolve("logs"))
    }

    /** Replaces a file at once, so the stand-in never reads half of it. */
    fun write(name: String, text: String) {
        val next = Files.writeString(dir.resolve("$name.next"), text)
        // The .next file sits in the same folder, so the atomic move stays on one file system.
        Files.move(next, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE)
    }

    fun append(name: String, text: String) {
        Files.writeString(dir.resolve(name), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    fun container(id: String, name: String, status: String, more: String = "") =
        write("containers/$id.json", """{"Id": "$id", "Name": "/$name", "State": {"Status": "$status"$more}}""")
}
