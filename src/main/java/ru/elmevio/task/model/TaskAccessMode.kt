/*
 * Defines task access modes with their string values.
 */
package ru.elmevio.task.model

enum class TaskAccessMode(val value: String) {
    WORK("WORK"),
    PRIVATE("PRIVATE"),
    PERSONAL("PERSONAL");

    companion object {
        /**
         * Matching ignores case, so "work" gives WORK; any other string throws
         * IllegalStateException.
         */
        fun fromValue(value: String): TaskAccessMode = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
            ?: error("Unsupported task access mode")
    }
}
