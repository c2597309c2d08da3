/*
 * Callback that a host implements to start the reminder permission flow.
 */
package ru.elmevio.task.notifications

interface ReminderPermissionHost {
    fun beginReminderPermissionTrip()
}
