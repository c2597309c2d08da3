/*
 * Checks a channel's status stream. The first status must be SUBSCRIBED or collection fails. After
 * that, each SUBSCRIBED sends a SUBSCRIBED event to the producer, and statuses accepted by
 * shouldRetryRealtimeChannel throw, which ends the collection.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.RealtimeChannel.Status
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Sends a subscribed signal after each re-subscription and fails when the channel drops. */
internal class MembershipStatusCollector(
    private val channel: RealtimeChannel,
    private val scope: ProducerScope<TeamRealtimeEvent>,
) : FlowCollector<Status> {
    /**
     * This flag belongs to the instance, so a collector must not be reused across collections.
     */
    private var initialStatus = true

    override suspend fun emit(value: Status) {
        if (initialStatus) {
            initialStatus = false
            RealtimeTelemetry.debug(
                "channel status=$value topic=${channel.topic}",
            )
            if (value != Status.SUBSCRIBED) {
                error("Realtime channel did not remain subscribed")
            }
        } else {
            RealtimeTelemetry.debug(
                "channel status=$value topic=${channel.topic}",
            )
            when {
                // For the statuses SUBSCRIBED, SUBSCRIBED, the first sends nothing and the second
                // sends one event; statuses matching neither branch are ignored.
                value == Status.SUBSCRIBED -> scope.send(TeamRealtimeEvent.SUBSCRIBED)
                shouldRetryRealtimeChannel(value) ->
                    error("Realtime channel became unsubscribed")
            }
        }
    }
}
