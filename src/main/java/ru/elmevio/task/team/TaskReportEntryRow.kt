/*
 * Serializable record of one task report entry; userId, days and minutes default to null, so
 * decoding accepts input without them.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
internal data class TaskReportEntryRow(
    val taskId: String,
    val taskNumber: Long,
    val text: String,
    val userId: String? = null,
    val days: Long? = null,
    val minutes: Long? = null,
    val closedAt: String,
    val closedReason: String,
    val hasTime: Boolean,
)
