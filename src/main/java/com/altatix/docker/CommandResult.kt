/*
 * Exit code and output of one docker command.
 */
package com.altatix.docker

data class CommandResult(
    val exit: Int,
    val out: String,
    val err: String = "",
    val missing: Boolean = false
) {
    /**
     * Missing runs never count as ok.
     */
    val ok: Boolean get() = !missing && exit == 0

    companion object {
        val MISSING = CommandResult(-1, "", missing = true)
    }
}
