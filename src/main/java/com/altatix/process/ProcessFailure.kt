/*
 * The failures LocalProcesses throws: NotStarted wraps the IOException from a launch, and TimedOut
 * comes from run's bounded wait.
 */
package com.altatix.process

import kotlin.time.Duration

/** Why a process gave no result. */
sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NotStarted(command: List<String>, cause: Throwable) :
        ProcessFailure("Could not start ${command.firstOrNull()}.", cause)

    class TimedOut(timeout: Duration) : ProcessFailure("The process did not end within $timeout.")
}
