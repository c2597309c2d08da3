/*
 * Logs every status of the client-wide realtime connection, tagged with one channel's topic and
 * user id.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

/** Logs global websocket status changes for one realtime channel. */
internal class GlobalStatusWatcher(
    private val repository: SupabaseTeamRepository,
    private val channel: RealtimeChannel,
    private val userId: String,
) {
    /**
     * Returns only when the status flow completes or the calling coroutine is cancelled.
     */
    suspend fun watch() {
        repository.client.realtime.status.collect(
            GlobalStatusLogger(channel, userId),
        )
    }
}
