/*
 * Removes a realtime channel through removeRealtimeChannel and logs the outcome: a start message,
 * then either a removed message on success or a warning carrying the exception.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel

/** Removes a realtime channel and logs the outcome. */
internal class ChannelRemovalLogger(
    private val repository: SupabaseTeamRepository,
    private val channel: RealtimeChannel,
) {
    suspend fun removeLogged(): Result<Unit> {
        RealtimeTelemetry.debug("channel removal start topic=${channel.topic}")
        val result = removeRealtimeChannel { ChannelRemoval(repository, channel).remove() }
        if (result.isSuccess) {
            RealtimeTelemetry.debug("channel removed topic=${channel.topic}")
        }
        result.exceptionOrNull()?.let {
            RealtimeTelemetry.warning("channel removal failed topic=${channel.topic}", it)
        }
        // The Result goes back unchanged, so the caller still sees a failure after it has been
        // logged.
        return result
    }
}
