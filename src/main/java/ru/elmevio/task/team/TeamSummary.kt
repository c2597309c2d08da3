/*
 * Team data without TeamRow's timestamps; createdBy defaults to empty, and the other defaults
 * match TeamRow.
 */
package ru.elmevio.task.team

data class TeamSummary(
    val id: String,
    val name: String,
    val status: String,
    val createdBy: String = "",
    val timezoneName: String = "Europe/Moscow",
    val timeTrackingEnabled: Boolean = false,
)
