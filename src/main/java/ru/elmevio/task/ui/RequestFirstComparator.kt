/*
 * Comparator that puts request notifications before all others.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.notifications.NotificationItem
import ru.elmevio.task.notifications.NotificationReducer

internal class RequestFirstComparator : Comparator<NotificationItem> {
    /**
     * Requests map to 0 and non-requests to 1, so items in the same group compare equal, and the
     * stable sortedWith keeps their order.
     */
    override fun compare(first: NotificationItem, second: NotificationItem): Int = compareValues(
        if (!NotificationReducer.isRequest(first)) {
            1
        } else {
            0
        },
        if (!NotificationReducer.isRequest(second)) {
            1
        } else {
            0
        },
    )
}
