/*
 * Serializable record of one moved notification plan, with its times and versions.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

/**
 * When `confirmed` is absent from serialized input, it decodes as false.
 */
@Serializable
data class NotificationPlanProjection(
    val commandId: String,
    val taskId: String,
    val teamId: String,
    val targetAtMs: Long,
    val movedAtMs: Long,
    val taskVersion: Long,
    val planVersion: Long,
    val confirmed: Boolean = false,
)
