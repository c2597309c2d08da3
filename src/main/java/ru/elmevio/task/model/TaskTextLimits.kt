/*
 * Checks text lengths against fixed limits, counting Unicode code points so a surrogate pair
 * counts once.
 */
package ru.elmevio.task.model

object TaskTextLimits {
    const val TASK = 500
    const val MESSAGE = 10_000
    const val COMMENT = 4_000
    fun count(value: String) = value.codePointCount(0, value.length)
    fun within(value: String, limit: Int) = count(value) <= limit
    fun nonBlankWithin(value: String, limit: Int) = value.isNotBlank() && within(value, limit)
    /**
     * Example: 501 code points against 500 gives "501 / 500" followed by the warning.
     */
    fun label(value: String, limit: Int) = "${count(value)} / $limit" + if (within(value, limit)) "" else " — превышен лимит; сократите текст"
}
