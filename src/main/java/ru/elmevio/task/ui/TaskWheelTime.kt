/*
 * Hour and minute wheel state; minute choices keep an off-step minute, and an hour change snaps it
 * down, e.g. 37 to 35.
 */
package ru.elmevio.task.ui

data class TaskWheelTime(val hour: Int, val minute: Int) {
    val minuteChoices get() = (0..55 step 5).toList().plus(minute).distinct().sorted()
    fun hourChanged(value: Int) = copy(hour = value, minute = minute / 5 * 5)
    fun minuteChanged(value: Int) = copy(minute = value)
}
