/*
 * Records one user's decision against a task content version, with optional decision time.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskAuthorizationRound(
    val id: String,
    val userId: String,
    val contentVersion: Long,
    val decision: String,
    val decidedAt: Date? = null,
    val isCurrent: Boolean = false
)
