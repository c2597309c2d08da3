/*
 * Holds a serializable record of a time window, a list of trace events and two counters.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input with any of these keys
 * missing.
 */
@Serializable
data class NotificationTraceData(
    val salt: String = "",
    val startUtcMs: Long = 0,
    val startElapsedMs: Long = 0,
    val untilUtcMs: Long = 0,
    val events: List<NotificationTraceEvent> = emptyList(),
    val droppedEvents: Long = 0,
    val droppedCriticalEvents: Long = 0,
)
