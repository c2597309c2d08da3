/*
 * Holds the three daily planning times as minutes past midnight and turns them into request
 * parameters and "HH:MM" labels.
 */
package ru.elmevio.task.model

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class PlanningTimes(
    val morningMinutes: Int = 9 * 60,
    val dayMinutes: Int = 14 * 60,
    val eveningMinutes: Int = 18 * 60,
    val version: Long = 0,
    val delegatedPrivate: Boolean = false,
) {
    fun validated(): PlanningTimes {
        // Each time must fall within one day (0 to 1439 minutes), or IllegalArgumentException is
        // thrown.
        require(listOf(morningMinutes, dayMinutes, eveningMinutes).all { it in 0..1439 })
        require(version >= 0)
        return this
    }
}

fun planningTimesParameters(value: PlanningTimes): JsonObject = buildJsonObject {
    // Validation runs first, so an invalid value throws before any field is written.
    value.validated()
    put("morning_minutes", value.morningMinutes)
    put("day_minutes", value.dayMinutes)
    put("evening_minutes", value.eveningMinutes)
    // Sent as expected_version, the version the edit was based on.
    put("expected_version", value.version)
    put("delegated_private", value.delegatedPrivate)
}

/**
 * 545 minutes gives "09:05".
 */
fun planningTimeLabel(minutes: Int): String = String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
