/*
 * Coarse outcome categories separating network, timeout, auth, HTTP 4xx and 5xx, cancelled and
 * other results.
 */
package ru.elmevio.task.notifications

enum class NotificationTraceResult {
    NONE,
    NETWORK,
    TIMEOUT,
    AUTH,
    HTTP_4XX,
    HTTP_5XX,
    CANCELLED,
    OTHER
}
