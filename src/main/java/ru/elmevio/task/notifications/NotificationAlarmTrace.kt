/*
 * Reports alarm lifecycle stages through the emit callback and skips repeated schedule reports. It
 * remembers the last scheduled binding, time and exactness. Scheduling the same triple again emits
 * nothing, and cancelling emits only when something was scheduled.
 */
package ru.elmevio.task.notifications

internal class NotificationAlarmTrace(
    private val emit: (NotificationTraceStage, String?, Long?) -> Unit,
) {
    private var last: Scheduled? = null

    fun scheduled(binding: String, at: Long, exact: Boolean) {
        val next = Scheduled(binding, at, exact)
        if (next != last) {
            emit(
                if (exact) NotificationTraceStage.ALARM_SCHEDULED_EXACT
                else NotificationTraceStage.ALARM_SCHEDULED_INEXACT,
                "$binding:alarm:$at",
                at,
            )
        }
        last = next
    }

    fun cancelled() {
        if (last != null) emit(NotificationTraceStage.ALARM_CANCELLED, null, null)
        last = null
    }

    fun received() {
        // Clearing last makes the next schedule emit even if it is unchanged.
        last = null
        emit(NotificationTraceStage.ALARM_RECEIVED, null, null)
    }

    fun failed() {
        last = null
        emit(NotificationTraceStage.ALARM_FAILED, null, null)
    }

    private data class Scheduled(val binding: String, val at: Long, val exact: Boolean)
}
