/*
 * Waits out a linear backoff before a realtime resubscription and logs each retry with its attempt
 * and delay. Realtime state is marked as retrying during the wait and as starting once it ends.
 */
package ru.elmevio.task.team

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun TeamBootstrapViewModel.retryRealtimeSubscription(
    scope: TeamRealtimeScope,
    throwable: Throwable,
    attempt: Long,
): Boolean {
    val nextAttempt = attempt + 1
    // Linear backoff, capped at 10 seconds.
    val delayMs = nextAttempt.coerceAtMost(10L) * 1_000L
    RealtimeTelemetry.warning(
        "subscription retry instance=$instanceId scope=$scope attempt=$nextAttempt " +
            "delayMs=$delayMs type=${throwable::class.simpleName}",
        throwable,
    )

    _state.update {
        it.copy(
            realtimeState = realtimeStateAfter(TeamRealtimeTransition.RETRY),
        )
    }
    delay(delayMs)
    _state.update {
        it.copy(
            realtimeState = realtimeStateAfter(TeamRealtimeTransition.START),
        )
    }
    // Always returns true, so this function itself never gives up on retrying.
    return true
}
