/*
 * Records where a keyed item ends up and which key precedes it.
 */
package ru.elmevio.task.ui

data class TaskInsertion(
    val key: String,
    val finalIndex: Int,
    val precedingKey: String?,
)
