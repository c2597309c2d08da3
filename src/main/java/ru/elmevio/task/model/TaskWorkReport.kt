/*
 * Report entries for a range between the from and until strings.
 */
package ru.elmevio.task.model

data class TaskWorkReport(val from: String, val until: String, val entries: List<TaskWorkReportEntry>)
