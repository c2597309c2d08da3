package ru.elmevio.task.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanningTimes(
    val morningMinutes: Int = 9 * 60,
    val dayMinutes: Int = 14 * 60,
    val eveningMinutes: Int = 18 * 60,
    val version: Long = 0,
    val delegatedPrivate: Boolean = false,
) {
    fun validated(): PlanningTimes {
        // Times are minutes after midnight, 0 to 1439.
        require(listOf(morningMinutes, dayMinutes, eveningMinutes).all { it in 0..1439 })
        require(version >= 0)
        return this
    }
}
