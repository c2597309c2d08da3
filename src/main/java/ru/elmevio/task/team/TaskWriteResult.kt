/*
 * Serializable record of a task id, its version and an optional plan version.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * When input omits planVersion, decoding falls back to its null default.
 */
@Serializable
data class TaskWriteResult(
    val taskId: String,
    val version: Long,
    val planVersion: Long? = null
)
