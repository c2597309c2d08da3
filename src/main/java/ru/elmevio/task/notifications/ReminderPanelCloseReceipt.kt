/*
 * Removes the given generations from a snapshot's panel, but only when the snapshot belongs to the
 * same binding.
 */
package ru.elmevio.task.notifications

data class ReminderPanelCloseReceipt(
    val binding: String,
    val generations: Set<String>,
) {
    fun apply(state: NotificationSnapshot): NotificationSnapshot =
        if (state.binding != binding) {
            state
        } else {
            state.copy(panel = state.panel.filterNot(generations::contains))
        }
}
