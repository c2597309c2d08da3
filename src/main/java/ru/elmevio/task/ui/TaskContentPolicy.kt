/*
 * Pure text rules for the task UI: when a send may proceed, how task text is shown collapsed or
 * expanded, and which spans can be copied. Emails, phone numbers and long numbers are found only
 * in expanded details. They are collected in priority order without overlap, then sorted so that
 * copyValueAt can map a tap offset to a value.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.TaskTextLimits

internal object TaskContentPolicy {
    const val collapsedMaxLines = 1
    const val composerMinLines = 1
    const val composerMaxVisibleLines = 2
    const val copyFeedback = "Скопировано"

    private val WHITESPACE = Regex("\\s+")
    private val EMAIL = Regex(
        "(?<![A-Za-z0-9._%+\\-])[A-Za-z0-9._%+\\-]+@" +
            "[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}(?![A-Za-z0-9._%+\\-])",
        RegexOption.IGNORE_CASE
    )
    /**
     * A phone starts with +7 or 8 and is followed by ten digits, allowing spaces, parentheses and
     * hyphens between them.
     */
    private val PHONE = Regex(
        "(?<![\\p{L}\\p{N}_])(?:\\+7|8)(?:[ ()\\-]*\\d){10}" +
            "(?![\\p{L}\\p{N}_])"
    )
    private val NUMBER = Regex(
        "(?<![\\p{L}\\p{N}_\\-])\\d+(?:[.,]\\d+)?" +
            "(?![\\p{L}\\p{N}_\\-])"
    )

    /**
     * Only the send button submits, and both the raw text and its trimmed, capitalized form must
     * fit TaskTextLimits.TASK.
     */
    fun shouldSubmit(
        source: TaskSubmissionSource,
        text: String,
        isBusy: Boolean
    ): Boolean =
        source == TaskSubmissionSource.SEND_BUTTON &&
            !isBusy &&
            TaskTextLimits.nonBlankWithin(text, TaskTextLimits.TASK) &&
            TaskTextLimits.within(expandedText(text), TaskTextLimits.TASK)

    fun expansionPresentation(expanded: Boolean): TaskExpansionPresentation =
        TaskExpansionPresentation(
            headerVisible = true,
            detailsSelectable = expanded,
            detailsVisible = expanded,
            headerMaxLines = if (expanded) Int.MAX_VALUE else collapsedMaxLines
        )

    /**
     * Trims the text and collapses whitespace runs, so "  buy   milk\n now " becomes "Buy milk
     * now".
     */
    fun collapsedText(text: String): String = normalizeFirstCharacter(
        text.trim().replace(WHITESPACE, " ")
    )

    fun expandedText(text: String): String = normalizeFirstCharacter(text.trim())

    fun findCopyableTokens(
        text: String,
        expandedDetails: Boolean
    ): List<CopyableToken> {
        if (!expandedDetails) return emptyList()
        val tokens = ArrayList<CopyableToken>()
        // Order matters: emails claim their spans first, then phones, so digits inside them never
        // become NUMBER tokens.
        addMatches(text, EMAIL, CopyableTokenType.EMAIL, tokens) { true }
        addMatches(text, PHONE, CopyableTokenType.PHONE, tokens) {
            it.value.count(Char::isDigit) == 11
        }
        // Short integers and short decimals are not worth copying.
        addMatches(text, NUMBER, CopyableTokenType.NUMBER, tokens) { match ->
            val separator = match.value.indexOfAny(charArrayOf('.', ','))
            // For example, 42 is rejected and 123 kept; 1.5 is rejected, 1.25 is kept for its two
            // fraction digits, and 123,4 is kept for its three integer digits.
            if (separator < 0) {
                match.value.length >= 3
            } else {
                val fraction = match.value.length - separator - 1
                separator >= 3 || fraction >= 2
            }
        }
        // Sorting by start is needed because tokens were added grouped by type, not by position.
        return tokens.sortedBy(CopyableToken::start)
    }

    fun copyValueAt(
        tokens: List<CopyableToken>,
        offset: Int
    ): String? = tokens.firstOrNull {
        // The end is exclusive, so an offset equal to endExclusive falls outside the token.
        offset in it.start until it.endExclusive
    }?.value

    // Adds accepted matches that do not overlap tokens already collected.
    private fun addMatches(
        text: String,
        regex: Regex,
        type: CopyableTokenType,
        target: MutableList<CopyableToken>,
        isAccepted: (MatchResult) -> Boolean
    ) {
        regex.findAll(text).forEach { match ->
            val range = match.range
            // Half-open ranges overlap when each one starts before the other ends.
            if (isAccepted(match) && target.none {
                range.first < it.endExclusive &&
                    range.last + 1 > it.start
            }) {
                target += CopyableToken(
                    range.first,
                    range.last + 1,
                    match.value,
                    type
                )
            }
        }
    }

    /**
     * Uses titlecase so only a lowercase first character changes and all other characters are
     * kept.
     */
    private fun normalizeFirstCharacter(value: String): String =
        value.replaceFirstChar { first ->
            if (first.isLowerCase()) first.titlecase() else first.toString()
        }

    fun shouldShowRevisionHistory(revisionCount: Int): Boolean =
        revisionCount > 0
}
