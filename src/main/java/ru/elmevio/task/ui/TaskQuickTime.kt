/*
 * A data class pairing a label with a zone-free LocalDateTime, compared by both values.
 */
package ru.elmevio.task.ui

import java.time.LocalDateTime

data class TaskQuickTime(
    val label: String,
    val local: LocalDateTime
)
