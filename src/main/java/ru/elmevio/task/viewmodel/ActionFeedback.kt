/*
 * Carries a message with an id, so identical texts stay distinct.
 */
package ru.elmevio.task.viewmodel

data class ActionFeedback(
    val id: Long,
    val message: String,
)
