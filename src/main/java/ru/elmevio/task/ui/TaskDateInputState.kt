/*
 * Holds the date and time being picked for a task as a local date-time plus a step, and produces
 * new immutable states as the user picks a date and then a time. initial builds the first state
 * from an optional ISO string, or from the clock's current time in the given zone. The chooseDate
 * variants move to the TIME step, and chooseTime records an explicit time. hasSelectedTime and
 * manuallyChosenTime decide whether a new date keeps the existing time or gets a suggested one.
 */
package ru.elmevio.task.ui

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

import ru.elmevio.task.model.PlanningTimes

data class TaskDateInputState(
    val local: LocalDateTime,
    val step: TaskDateInputStep = TaskDateInputStep.DATE,
    val hasSelectedTime: Boolean = true,
    val manuallyChosenTime: Boolean = false,
) {
    fun chooseDate(date: LocalDate): TaskDateInputState =
        copy(local = date.atTime(local.toLocalTime()), step = TaskDateInputStep.TIME)

    /**
     * The evening preset is used only when no time has been selected or typed yet; otherwise the
     * current time of day carries over. For example, eveningMinutes 1140 gives 19:00.
     */
    fun chooseDeadlineDate(date: LocalDate, eveningMinutes: Int): TaskDateInputState {
        require(eveningMinutes in 0..1439)
        val time = if (!hasSelectedTime && !manuallyChosenTime) {
            LocalTime.of(eveningMinutes / 60, eveningMinutes % 60)
        } else {
            local.toLocalTime()
        }
        return copy(
            local = date.atTime(time),
            step = TaskDateInputStep.TIME,
            hasSelectedTime = true,
        )
    }

    fun chooseDate(
        date: LocalDate,
        times: PlanningTimes,
        zone: String,
        clock: Clock = Clock.systemUTC(),
    ): TaskDateInputState {
        // Picking the same date again while a time is already set only moves to the TIME step and
        // leaves the time as it is.
        if (date == local.toLocalDate() && hasSelectedTime) {
            return copy(step = TaskDateInputStep.TIME)
        }
        // A time the user typed takes priority over the presets on any newly picked date.
        if (manuallyChosenTime) {
            return copy(local = date.atTime(local.toLocalTime()), step = TaskDateInputStep.TIME)
        }
        val zoneId = ZoneId.of(zone)
        val now = Instant.now(clock).atZone(zoneId).toLocalDateTime()
        // Today with every planning preset already past: suggest half an hour from now.
        return if (
            date == now.toLocalDate() &&
                listOf(times.morningMinutes, times.dayMinutes, times.eveningMinutes).none {
                    LocalTime.of(it / 60, it % 60) > now.toLocalTime()
                }
        ) {
            // When every preset for today has passed, the suggestion is rounded to whole minutes.
            // For example, 20:10:42 becomes 20:40.
            copy(
                local = now.plusMinutes(30).withSecond(0).withNano(0),
                step = TaskDateInputStep.TIME,
                hasSelectedTime = true,
            )
        } else {
            // For today, the earliest preset still ahead wins: with presets 09:00, 13:00 and 19:00
            // and the time now 14:20, the result is 19:00. Future dates get the morning preset,
            // and past dates keep the current time of day.
            val time = if (date == now.toLocalDate()) {
                listOf(times.morningMinutes, times.dayMinutes, times.eveningMinutes)
                    .map { LocalTime.of(it / 60, it % 60) }
                    .filter { it > now.toLocalTime() }
                    .minOrNull()
                    ?: now.toLocalTime().withSecond(0).withNano(0)
            } else if (date > now.toLocalDate()) {
                LocalTime.of(times.morningMinutes / 60, times.morningMinutes % 60)
            } else {
                local.toLocalTime()
            }
            copy(local = date.atTime(time), step = TaskDateInputStep.TIME, hasSelectedTime = true)
        }
    }

    /**
     * Picking the time already shown returns this same instance, so manuallyChosenTime is not set.
     */
    fun chooseTime(hour: Int, minute: Int): TaskDateInputState =
        if (hour == local.hour && minute == local.minute) {
            this
        } else {
            copy(
                local = local.toLocalDate().atTime(hour, minute),
                hasSelectedTime = true,
                manuallyChosenTime = true,
            )
        }

    companion object {
        fun initial(
            value: String?,
            zone: String,
            clock: Clock = Clock.systemUTC(),
            preservePrecision: Boolean = false,
        ): TaskDateInputState? {
            // An unknown zone gives null instead of a state. A value that cannot be parsed falls
            // back to the current time, with hasSelectedTime false.
            val zoneId = runCatching { ZoneId.of(zone) }.getOrNull() ?: return null
            val parsed = value?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
            val current = parsed ?: Instant.now(clock).atZone(zoneId).toLocalDateTime()
            // Seconds and nanos are dropped unless precision is requested and a value was parsed.
            return TaskDateInputState(
                local = if (preservePrecision && parsed != null) current else current.withSecond(0).withNano(0),
                hasSelectedTime = parsed != null,
            )
        }
    }
}
