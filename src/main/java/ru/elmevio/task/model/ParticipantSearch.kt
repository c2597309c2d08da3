/*
 * Sorts participant ids by display name and checks a name against a search query, also trying the
 * query re-mapped between the two keyboard layouts, whose strings line up key by key.
 */
package ru.elmevio.task.model

import java.text.Collator
import java.util.Locale

object ParticipantSearch {
    private const val latin = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`"
    private const val russian = "йцукенгшщзхъфывапролджэячсмитьбюё"

    fun orderedIds(ids: Iterable<String>, name: (String) -> String): List<String> {
        // Primary strength ignores case and accent differences, so such names compare equal.
        val collator = Collator.getInstance(Locale.forLanguageTag("ru")).apply {
            strength = Collator.PRIMARY
            decomposition = Collator.CANONICAL_DECOMPOSITION
        }
        // Duplicates are dropped, and equal names fall back to id order so the result is stable.
        return ids.distinct().sortedWith { a, b ->
            collator.compare(name(a).trim(), name(b).trim()).takeIf { it != 0 }
                ?: a.compareTo(b)
        }
    }

    fun matches(name: String, query: String): Boolean {
        val normalized = query.trim().lowercase()
        // A blank query matches every name.
        if (normalized.isEmpty()) return true
        val parts = name.lowercase().split(Regex("[\\s\\-]+"))
        val variants = setOf(normalized, convert(normalized, latin, russian), convert(normalized, russian, latin))
        return variants.any { variant ->
            val words = variant.split(Regex("\\s+")).filter(String::isNotEmpty)
            // Each query word must start some name part: "ив пе" matches "Иванов-Петров".
            words.all { word -> parts.any { it.startsWith(word) } }
        }
    }

    // Re-maps text typed in the other keyboard layout, key by key.
    private fun convert(value: String, from: String, to: String): String =
        value.map { char -> from.indexOf(char).takeIf { it >= 0 }?.let(to::get) ?: char }.joinToString("")
}
