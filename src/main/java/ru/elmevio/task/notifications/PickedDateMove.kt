/*
 * Moves the picker's item to the selected local time, using the picker's binding.
 */
package ru.elmevio.task.notifications

import java.time.LocalDateTime
import java.time.ZoneId

internal fun moveToPickedDate(
    runtime: NotificationRuntime,
    picker: ReminderDateRequest,
    selected: String,
): NotificationMoveResult {
    // Parses selected as an ISO local date-time in the item's timezone, then converts it to epoch
    // milliseconds; malformed text or an unknown zone id throws.
    val remindAt = LocalDateTime.parse(selected).atZone(ZoneId.of(picker.item.timezone)).toInstant().toEpochMilli()
    return runtime.move(picker.item, remindAt, picker.binding)
}
