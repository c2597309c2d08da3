/*
 * Serializable snapshot of a trace capture, holding its capture window, export time, counts of
 * dropped and critical dropped events, buffer capacity defaulting to NotificationTrace.MAX_EVENTS,
 * and the event list.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTraceExport(
    val schema: Int = 1,
    val active: Boolean,
    val startedUtcMs: Long?,
    val captureUntilUtcMs: Long?,
    val exportedUtcMs: Long,
    val droppedEvents: Long,
    val capacity: Int = NotificationTrace.MAX_EVENTS,
    val missingRecordIsNotProofOfNoCallback: Boolean = true,
    val droppedCriticalEvents: Long = 0,
    val events: List<NotificationTraceEvent>
)
