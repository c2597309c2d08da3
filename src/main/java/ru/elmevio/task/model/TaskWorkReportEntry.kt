/*
 * Holds one closed task's report line: task, author, text, optional days and minutes, and the
 * close time and reason.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskWorkReportEntry(
    val taskId: String,
    val taskNumber: Long,
    val text: String,
    val userId: String,
    val displayName: String = "",
    val days: Long?,
    val minutes: Long?,
    val closedAt: Date,
    val closedReason: String
)
