package ru.elmevio.task.ui

import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.Task

/**
 * Minutes are counted from midnight, so 570 becomes 09:30 today in the given zone.
 */
internal fun nextTaskQuickTime(
    times: PlanningTimes,
    zone: String,
    clock: Clock = Clock.systemUTC(),
): TaskQuickTime {
    times.validated()
    val now = Instant.now(clock).atZone(ZoneId.of(zone)).toLocalDateTime() // Сравнивать быстрые кнопки с текущим локальным временем часового пояса.
    // Slots must be strictly later than now; a slot equal to now is skipped, and the earliest one
    // left wins.
    val variants = listOf(
        "Утром" to times.morningMinutes,
        "Днём" to times.dayMinutes,
        "Вечером" to times.eveningMinutes,
    ).map { (label, minutes) ->
        TaskQuickTime(
            label,
            now.toLocalDate().atTime(LocalTime.of(minutes / 60, minutes % 60)),
        )
    }.filter { it.local > now }
    return variants.minByOrNull { it.local } ?: TaskQuickTime( // Если сегодняшние интервалы прошли, берётся утро следующего дня.
        "Завтра",
        now.toLocalDate().plusDays(1).atTime(times.morningMinutes / 60, times.morningMinutes % 60),
    )
}

// Локальное время в заданном поясе через указанное число минут.
internal fun taskQuickInterval(
    minutes: Long,
    zone: String,
    clock: Clock = Clock.systemUTC(),
): String = Instant.now(clock).plusSeconds(minutes * 60).atZone(ZoneId.of(zone))
    .toLocalDateTime().toString()

// Решение пользователя в текущем раунде согласования; "pending", если оно не найдено однозначно.
internal fun currentAuthorizationDecision(task: Task, userId: String): String = task
    .authorizationRounds
    .singleOrNull { round -> round.isCurrent && round.userId == userId }
    ?.decision
    ?: "pending"
