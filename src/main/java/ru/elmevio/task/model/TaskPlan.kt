/*
 * Immutable plan record holding a comment, a needsPlanning flag and a Long version; controlAt,
 * controlLocal, snoozedUntil and movedAt may be null, and the last two default to null.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskPlan(
    val controlAt: Date?,
    val controlLocal: String?,
    val comment: String,
    val needsPlanning: Boolean,
    val version: Long,
    val snoozedUntil: Date? = null,
    val movedAt: Date? = null,
)
