/*
 * One notification trace record pairing wall-clock and elapsed timestamps with stage, result,
 * foreground flag and optional identifiers.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets input omit targetUtcMs, which then decodes as null.
 */
@Serializable
data class NotificationTraceEvent(
    val utcMs: Long,
    val elapsedMs: Long,
    val stage: NotificationTraceStage,
    val correlation: String?,
    val run: String?,
    val foreground: Boolean,
    val result: NotificationTraceResult,
    val targetUtcMs: Long? = null,
)
