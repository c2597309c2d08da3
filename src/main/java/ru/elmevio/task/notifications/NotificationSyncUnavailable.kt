/*
 * Exception that carries the trace result explaining why sync was unavailable.
 */
package ru.elmevio.task.notifications

internal class NotificationSyncUnavailable(val result: NotificationTraceResult) : Exception("Notification sync unavailable")
