/*
 * Keeps a persisted journal of task completion commands and their optional reversals, read once at
 * construction and written back as JSON through the supplied callback. Every mutation builds a new
 * list and passes it to save. save refuses to write when the initial load failed and updates
 * entries only after the write reports success. Entries are added by begin, updated by
 * markDispatched, confirmed and reverse, and removed by reject or clear.
 */
package ru.elmevio.task.team

import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class CompletionJournal(
    read: () -> String?,
    private val write: (String) -> Boolean,
) {
    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // A failed load is remembered so that save() never overwrites the unreadable stored data.
    private val loaded = runCatching {
        // A null read means nothing is stored yet and gives an empty journal rather than a
        // failure.
        read()?.let { json.decodeFromString<List<CompletionEntry>>(it) }.orEmpty()
    }

    var entries: List<CompletionEntry> = loaded.getOrElse { emptyList() }
        private set

    /**
     * A failed check throws IllegalStateException before entries is assigned, so memory keeps
     * matching the last committed list.
     */
    private fun save(next: List<CompletionEntry>) {
        check(loaded.isSuccess) { "Unreadable completion journal; original data retained" }
        check(write(json.encodeToString(next))) { "Completion journal commit failed" }
        entries = next
    }

    fun begin(entry: CompletionEntry) {
        // At most one unsettled entry may exist per owner, team and task; a settled entry for the
        // same key is replaced by the new one.
        check(
            entries.none {
                it.owner == entry.owner &&
                    it.team == entry.team &&
                    it.taskId == entry.taskId &&
                    !it.settled
            },
        )
        save(
            entries.filterNot {
                it.owner == entry.owner && it.team == entry.team && it.taskId == entry.taskId
            } + entry,
        )
    }

    fun reverse(id: String): Boolean {
        // Unknown ids, and ids shared by several entries, both return false without saving.
        val entry = entries.singleOrNull { it.commandId == id } ?: return false
        if (!entry.canReverse || entry.reverseCommandId != null) return false
        // When the original is not yet confirmed, reverseCommandId stays null and confirmed()
        // issues it later.
        save(
            entries.map {
                if (it.commandId == id) {
                    // The reverse command is only issued once the original command has been confirmed.
                    it.copy(
                        desiredReverse = true,
                        reverseCommandId = it.confirmedVersion?.let {
                            UUID.randomUUID().toString()
                        },
                        settled = false,
                    )
                } else {
                    it
                }
            },
        )
        return true
    }

    fun confirmed(
        id: String,
        version: Long,
    ) {
        // Example: begin c1, then reverse(c1) before confirmation; confirmed(c1, 5) stores version
        // 5 and a new reverse id r, still unsettled; confirmed(r, 6) then settles it with
        // reverseVersion 6. A repeated confirmed(c1, …) changes nothing.
        save(
            entries.map {
                if (it.reverseCommandId == id) {
                    it.copy(
                        settled = true,
                        reverseVersion = version,
                    )
                } else if (it.commandId == id && it.confirmedVersion == null) {
                    val desired = it.desiredReverse
                    it.copy(
                        reverseCommandId = if (desired) UUID.randomUUID().toString() else null,
                        confirmedVersion = version,
                        settled = !desired,
                    )
                } else {
                    it
                }
            },
        )
    }

    fun markDispatched(id: String) {
        save(
            entries.map {
                // The reverse id is matched before the command id, so each id flags only the
                // dispatch it names.
                when (id) {
                    it.reverseCommandId -> it.copy(reverseDispatched = true)
                    it.commandId -> it.copy(dispatched = true)
                    else -> it
                }
            },
        )
    }

    fun reject(id: String) {
        // Rejecting either the original or the reverse id drops the whole entry.
        save(entries.filterNot { it.commandId == id || it.reverseCommandId == id })
    }

    fun clear() {
        save(emptyList())
    }
}
