/*
 * Runs action directly and returns its result; the body never suspends.
 */
package ru.elmevio.task.notifications

internal suspend fun <T> performAction(action: () -> T): T {
    return action()
}
