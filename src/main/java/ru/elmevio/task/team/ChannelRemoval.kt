package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

/** Removes a realtime channel from the shared Supabase client. */
internal class ChannelRemoval(
    private val repository: SupabaseTeamRepository,
    private val channel: RealtimeChannel,
) {
    suspend fun remove() {
        // Failures propagate to the caller unchanged.
        repository.client.realtime.removeChannel(channel)
    }
}
