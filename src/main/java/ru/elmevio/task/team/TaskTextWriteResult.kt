/*
 * Holds one task text write's outcome: optional version, retryable and conflict flags default off.
 */
package ru.elmevio.task.team

class TaskTextWriteResult(
    val commandId: String,
    val taskId: String,
    val version: Long? = null,
    val retryable: Boolean = false,
    val conflict: Boolean = false
)
