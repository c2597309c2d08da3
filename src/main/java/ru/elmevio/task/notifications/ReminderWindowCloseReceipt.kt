/*
 * Receipt for closing a reminder window. belongsTo matches only this exact instance, and only when
 * the panel binding and revision are also equal.
 */
package ru.elmevio.task.notifications

class ReminderWindowCloseReceipt(
    val panel: ReminderPanelCloseReceipt,
    val requestRevision: Long
) {
    fun belongsTo(current: ReminderWindowCloseReceipt?, binding: String, revision: Long): Boolean =
        this === current && panel.binding == binding && requestRevision == revision
}
