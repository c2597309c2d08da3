/*
 * Snapshot of granted permission flags; setup is needed when any notification flag, the exact
 * permission or the overlay permission is missing.
 */
package ru.elmevio.task.notifications

data class ReminderPermissionState(
    val notifications: Boolean,
    val reminders: Boolean,
    val requests: Boolean,
    val exact: Boolean,
    val overlay: Boolean,
) {
    val setupNeeded: Boolean get() = notificationBlocked || !exact || !overlay
    val notificationBlocked: Boolean get() = !notifications || !reminders || !requests
}
