/*
 * Records one task event with optional actor and optional reason.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskEvent(
    val id: String,
    val eventType: String,
    val actorId: String?,
    val createdAt: Date,
    val reason: String? = null
)
