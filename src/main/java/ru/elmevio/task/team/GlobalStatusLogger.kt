package ru.elmevio.task.team

import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.FlowCollector

/** Logs global websocket status changes together with the channel topic and user id. */
internal class GlobalStatusLogger(
    private val channel: RealtimeChannel,
    private val userId: String,
) : FlowCollector<Realtime.Status> {
    override suspend fun emit(value: Realtime.Status) {
        // Logging only; this emits no team events.
        RealtimeTelemetry.debug(
            "global websocket status=$value topic=${channel.topic} userId=$userId",
        )
    }
}
