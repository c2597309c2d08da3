/*
 * Holds one copyable span of text: its half-open range, text and kind.
 */
package ru.elmevio.task.ui

data class CopyableToken(
    val start: Int,
    val endExclusive: Int,
    val value: String,
    val type: CopyableTokenType
)
