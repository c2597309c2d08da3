/*
 * Holds one user's submission in a numbered work cycle, with optional deadline snapshot.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskSubmission(val id: String, val userId: String, val workCycle: Long, val submittedAt: Date, val dueAtSnapshot: Date?, val onTime: Boolean?)
