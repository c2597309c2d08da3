/*
 * Converts between positive task numbers and task links: parseNumber accepts a bare number or one
 * exact link shape, and url builds that link.
 */
package ru.elmevio.task.model

import java.net.URI

object TaskLinkPolicy {
    const val NOT_FOUND_MESSAGE = "Задача не найдена или недоступна для просмотра"

    private val number = Regex("^[1-9][0-9]*$")
    private val path = Regex("^/tasks/([1-9][0-9]*)$")

    fun parseNumber(input: String): Long? {
        val value = input.trim()
        // Malformed links throw inside runCatching and end as null.
        val raw = if (number.matches(value)) value else runCatching {
            val uri = URI(value)
            // Any explicit port, user info, query or fragment makes the link unsupported.
            val supported = uri.scheme == "https" && uri.host == "app.taskboard.example" && uri.port == -1 &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
            if (!supported) return null
            path.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1)
        }.getOrNull()
        // Numbers beyond Long range parse to null.
        return raw?.toLongOrNull()?.takeIf { it > 0 }
    }

    fun url(number: Long): String {
        require(number > 0)
        return "https://app.taskboard.example/tasks/$number"
    }
}
