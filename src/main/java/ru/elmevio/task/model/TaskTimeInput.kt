/*
 * Parsed duration in whole days plus hours folded into minutes.
 */
package ru.elmevio.task.model

data class TaskTimeInput(val days: Long, val minutes: Long)
