package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope

/** Watches the membership channel status and fails when it stops being subscribed. */
internal class MembershipStatusWatcher(
    private val channel: RealtimeChannel,
    private val scope: ProducerScope<TeamRealtimeEvent>,
) {
    suspend fun watch() {
        // A fresh collector per watch call, so every collection treats its first status as the
        // initial one.
        channel.status.collect(
            MembershipStatusCollector(channel, scope),
        )
    }
}
