/*
 * Immutable message record whose authorId may be null, while id, text and createdAt are always
 * set.
 */
package ru.elmevio.task.model

import java.util.Date

data class TaskMessage(
    val id: String,
    val authorId: String?,
    val text: String,
    val createdAt: Date,
)
