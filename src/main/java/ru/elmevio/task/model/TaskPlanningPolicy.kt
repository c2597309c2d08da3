/*
 * Converts task due and control times between the team's time zone, ISO local date-time strings
 * and instants, and turns them into Russian labels and task-list sections. Local strings are
 * compared at minute precision through parseLocal, so the end-of-day value from suggestedDue reads
 * back as 23:59, which compactDue shows as a whole day. Methods that read the current time take a
 * Clock, so tests can fix the moment.
 */
package ru.elmevio.task.model

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object TaskPlanningPolicy {
  /**
   * Today is taken in the given zone rather than UTC, and yields a value such as
   * "…T23:59:59.999999"; DATE and NONE return null because they have no default time.
   */
  fun suggestedDue(choice: TaskDueChoice, timezoneName: String, clock: Clock = Clock.systemUTC()): String? {
    val today = Instant.now(clock).atZone(ZoneId.of(timezoneName)).toLocalDate()
    val date = when (choice) {
      TaskDueChoice.TODAY -> today
      TaskDueChoice.TOMORROW -> today.plusDays(1)
      TaskDueChoice.DATE, TaskDueChoice.NONE -> return null
    }
    return date.atTime(23, 59, 59, 999_999_000).toString()
  }

  /**
   * Returns null on any parse failure; seconds and nanos are dropped, so 10:30:45 equals 10:30:00.
   */
  fun parseLocal(value: String): LocalDateTime? = runCatching { LocalDateTime.parse(value).withSecond(0).withNano(0) }.getOrNull()

  fun isAfterDue(controlLocal: String?, dueLocal: String?): Boolean {
    if (dueLocal == null || controlLocal == null) return false
    // Both sides are cut to minutes, and a missing or unparsable value on either side gives false.
    return parseLocal(controlLocal)?.isAfter(parseLocal(dueLocal) ?: return false) == true
  }

  fun shouldWarnPlan(controlLocal: String?, dueAt: Instant?, zone: String, clock: Clock = Clock.systemUTC()): Boolean {
    // A due instant already in the past never warns.
    if (controlLocal == null || dueAt == null || dueAt.isBefore(clock.instant())) return false
    val local = runCatching { LocalDateTime.parse(controlLocal) }.getOrNull() ?: return false
    val timezone = ZoneId.of(zone)
    // A local time inside a clock-forward gap has no valid offset, so it gives no warning instead
    // of being shifted.
    if (timezone.rules.getValidOffsets(local).isEmpty()) return false
    // In a clock-back overlap the later offset is used, mapping the ambiguous time to the later
    // instant.
    return local.atZone(timezone).withLaterOffsetAtOverlap().toInstant().isAfter(dueAt)
  }

  fun compactDue(value: String, locale: Locale = Locale.getDefault()): String {
    val date = parseLocal(value) ?: return value
    val day = date.format(DateTimeFormatter.ofPattern("d MMM", locale)).trimEnd('.')
    // After minute truncation, 23:59 means end of day, so only the date is shown; any other time
    // adds HH:mm.
    return if (date.toLocalTime() == LocalTime.of(23, 59)) "до $day" else "до $day ${date.format(DateTimeFormatter.ofPattern("HH:mm", locale))}"
  }

  fun formatInstant(value: Date, timezoneName: String, locale: Locale = Locale.getDefault()): String =
    value.toInstant().atZone(ZoneId.of(timezoneName)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", locale))

  fun currentLocal(timezoneName: String, clock: Clock = Clock.systemUTC()): String =
    Instant.now(clock).atZone(ZoneId.of(timezoneName)).toLocalDateTime().withSecond(0).withNano(0).toString()

  fun section(at: Instant?, zone: String, clock: Clock = Clock.systemUTC()): TaskDateSection {
    if (at == null) return TaskDateSection.UNSCHEDULED
    val today = Instant.now(clock).atZone(ZoneId.of(zone)).toLocalDate()
    val day = at.atZone(ZoneId.of(zone)).toLocalDate()
    return when {
      // Past days also map to TODAY, so overdue tasks fall into the today section.
      day <= today -> TaskDateSection.TODAY
      day == today.plusDays(1) -> TaskDateSection.TOMORROW
      else -> TaskDateSection.UPCOMING
    }
  }

  fun shortDate(date: LocalDate): String =
    "${date.dayOfMonth}." + listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")[date.monthValue - 1]

  fun rowDate(at: Instant?, zone: String, clock: Clock = Clock.systemUTC()): String {
    if (at == null) return ""
    val occurrence = at.atZone(ZoneId.of(zone))
    // Because section maps earlier days to TODAY, they show only the time here, while dueLabel
    // shows the time only for the current date.
    return if (section(at, zone, clock) == TaskDateSection.TODAY) {
      occurrence.format(DateTimeFormatter.ofPattern("HH:mm"))
    } else {
      "${shortDate(occurrence.toLocalDate())}${if (occurrence.year == Instant.now(clock).atZone(ZoneId.of(zone)).year) "" else ".${occurrence.year}"}"
    }
  }

  fun dueLabel(at: Instant?, zone: String, clock: Clock = Clock.systemUTC()): String {
    if (at == null) return "Без срока"
    val occurrence = at.atZone(ZoneId.of(zone))
    return if (occurrence.toLocalDate() == Instant.now(clock).atZone(ZoneId.of(zone)).toLocalDate()) {
      occurrence.format(DateTimeFormatter.ofPattern("HH:mm"))
    } else {
      "${shortDate(occurrence.toLocalDate())}${if (occurrence.year == Instant.now(clock).atZone(ZoneId.of(zone)).year) "" else ".${occurrence.year}"}"
    }
  }

  /**
   * Overlap times have two valid offsets and pass; gap times have none and get the message.
   */
  fun dateInputError(local: LocalDateTime, zone: String): String? {
    val timezone = runCatching { ZoneId.of(zone) }.getOrNull() ?: return "Часовая зона команды недоступна. Обновите данные."
    if (timezone.rules.getValidOffsets(local).isNotEmpty()) return null
    return "Это время отсутствует при переводе часов. Выберите другое время."
  }
}
