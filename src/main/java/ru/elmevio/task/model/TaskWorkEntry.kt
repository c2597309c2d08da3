/*
 * Work time a user logged, optionally linked to one submission.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskWorkEntry(val id: String, val userId: String, val days: Long, val minutes: Long, val createdAt: Date, val submissionId: String? = null)
