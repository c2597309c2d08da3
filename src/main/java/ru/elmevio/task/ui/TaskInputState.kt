/*
 * Date helpers for task input: a check on whether a picker selection falls in the displayed month,
 * and a label for report dates.
 */
package ru.elmevio.task.ui

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset

import ru.elmevio.task.model.TaskPlanningPolicy

/**
 * Compares year and month in UTC only, so any days within the same month match.
 */
fun isPickerSelectionVisible(selectedMillis: Long?, displayedMonthMillis: Long): Boolean {
    if (selectedMillis == null) return false
    val selected = Instant.ofEpochMilli(selectedMillis).atZone(ZoneOffset.UTC)
    val displayed = Instant.ofEpochMilli(displayedMonthMillis).atZone(ZoneOffset.UTC)
    return YearMonth.from(selected) == YearMonth.from(displayed)
}

/**
 * Builds a two-digit day, the part of shortDate after its first dot, and the year; unparsable
 * input is returned unchanged.
 */
fun reportDateLabel(isoDate: String): String =
    runCatching {
        val date = LocalDate.parse(isoDate)
        "${date.dayOfMonth.toString().padStart(2, '0')}.${TaskPlanningPolicy.shortDate(date).substringAfter('.')}.${date.year}"
    }.getOrDefault(isoDate)
