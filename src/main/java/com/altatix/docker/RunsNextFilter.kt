/*
 * Predicate that accepts only the event strings start and destroy.
 */
package com.altatix.docker

internal class RunsNextFilter : suspend (String) -> Boolean {

    override suspend fun invoke(event: String): Boolean {
        return event == "start" || event == "destroy"
    }

}
