/*
 * Tracks under a lock whether a job is reserved; request calls schedule only while nothing is
 * reserved and keeps its result.
 */
package ru.elmevio.task.notifications

class NotificationJobReservation internal constructor(initiallyPending: Boolean) {
    private var reserved = initiallyPending

    @Synchronized
    fun request(schedule: () -> Boolean) {
        if (!reserved) reserved = schedule()
    }

    @Synchronized
    fun started() {
        reserved = true
    }

    @Synchronized
    fun cancel() {
        reserved = false
    }

    @Synchronized
    fun finish(retry: Boolean, notifyOs: (Boolean) -> Unit) {
        reserved = retry
        notifyOs(retry)
    }
}
