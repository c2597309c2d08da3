/*
 * Carries a task field command's outcome; version and planVersion default to null, unknown and
 * conflict to false.
 */
package ru.elmevio.task.ui

class TaskFieldResult(
    val actorId: String,
    val teamId: String,
    val taskId: String,
    val commandId: String,
    val version: Long? = null,
    val unknown: Boolean = false,
    val conflict: Boolean = false,
    val planVersion: Long? = null)
