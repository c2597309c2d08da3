/*
 * Serializable report pairing a timezone name with its list of entry rows.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
internal data class TaskReportRow(
    val timezoneName: String,
    val rows: List<TaskReportEntryRow>,
)
