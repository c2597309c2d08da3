/*
 * Passes refresh triggers to awaitSignal; the conflated channel replaces an unread trigger with
 * the newest, so a burst wakes the consumer once.
 */
package ru.elmevio.task.team

import kotlinx.coroutines.channels.Channel

class TeamRefreshSignalQueue {
    private val signals = Channel<TeamRefreshTrigger>(capacity = Channel.CONFLATED)

    fun signal(trigger: TeamRefreshTrigger) {
        signals.trySend(trigger)
    }

    suspend fun awaitSignal(): TeamRefreshTrigger = signals.receive()
}
