/*
 * Enumerates four route constants used for reminder notification handling.
 */
package ru.elmevio.task.notifications

enum class ReminderNotificationRoute {
    REQUEST,
    APP_SETTINGS,
    REMINDER_CHANNEL,
    REQUEST_CHANNEL,
}
