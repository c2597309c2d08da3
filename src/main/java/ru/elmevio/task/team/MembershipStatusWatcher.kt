package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** Watches the membership channel status and fails when it stops being subscribed. */
internal class MembershipStatusWatcher(
    private val channel: RealtimeChannel,
    private val scope: ProducerScope<TeamRealtimeEvent>,
) {
    suspend fun watch() {
        // A fresh flag per watch call, so every collection treats its first status as the initial
        // one.
        val initialStatus = Ref.BooleanRef().apply { element = true }
        channel.status.collect(
            MembershipStatusCollector(initialStatus, channel, scope),
        )
    }
}
