/*
 * Parses day, hour and minute fields into a TaskTimeInput and renders amounts, treating a day as
 * 480 minutes.
 */
package ru.elmevio.task.model

object TaskTimePolicy {
    const val MAX_DAYS = 1_000_000L
    const val MAX_MINUTES = 100_000_000L

    fun parse(days: String, hours: String, minutes: String): TaskTimeInput? {
        val rawParts = listOf(days, hours, minutes).map(String::trim)
        // Blank fields, signs and other non-digits give null, so no negative value reaches the
        // arithmetic.
        if (rawParts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
        val parts = rawParts.map { it.toLongOrNull() ?: return null }
        return runCatching {
            // Overflow throws ArithmeticException, which runCatching turns into null; 2 h 30 min
            // gives 150.
            val totalMinutes = Math.addExact(Math.multiplyExact(parts[1], 60L), parts[2])
            if (parts[0] > MAX_DAYS || totalMinutes > MAX_MINUTES) return@runCatching null
            TaskTimeInput(parts[0], totalMinutes)
        }.getOrNull()
    }

    fun formatted(days: Long, minutes: Long): String {
        require(days >= 0 && minutes >= 0)
        // A day here is a work day of 480 minutes (8 hours).
        val normalizedDays = Math.addExact(days, minutes / 480)
        // Example: 0 days and 1000 minutes gives 2 days, 0 hours and 40 minutes.
        val remainingMinutes = minutes % 480
        return "$normalizedDays дн. ${remainingMinutes / 60} ч. ${remainingMinutes % 60} мин."
    }
}
