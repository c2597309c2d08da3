/*
 * Marks whether a submission came from the send button or the IME.
 */
package ru.elmevio.task.ui

enum class TaskSubmissionSource {
    SEND_BUTTON,
    IME,
}
