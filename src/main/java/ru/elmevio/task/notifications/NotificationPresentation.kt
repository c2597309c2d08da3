/*
 * Keeps the notification tray in step with a snapshot. reconcile takes the reducer's visible items
 * that are due and not dismissed, and keys each one by a tag. It then cancels every other elmevio:
 * tag and posts the rest. fingerprint hashes the request fields into a SHA-256 hex string.
 */
package ru.elmevio.task.notifications

import java.security.MessageDigest

object NotificationPresentation {
    /**
     * Returns 64 lowercase hex characters, two for each digest byte.
     */
    fun fingerprint(binding: String, item: NotificationItem, body: String, occurrence: Long): String {
        // NUL separators keep neighbouring fields apart, and item adds its string form.
        val material = "unified-request-v3\u0000$binding\u0000$item\u0000$body\u0000$occurrence"
        return MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun tag(binding: String, item: NotificationItem): String = "elmevio:${binding}:${item.kind}:${item.subjectId}:${item.generation}"

    fun reconcile(state: NotificationSnapshot, now: Long, emissions: List<NotificationEmission>, tray: NotificationTray) {
        val active = NotificationReducer.visible(state).filter {
            // A blank owner leaves nothing active, so every elmevio: tag is cancelled.
            state.owner.isNotBlank() && it.dueAtMs <= now && it.generation !in state.dismissed
        }.associateBy { tag(state.binding, it) }.toSortedMap()
        // Tags lacking the elmevio: prefix are left untouched.
        tray.activeTags().filter { it.startsWith("elmevio:") && !active.containsKey(it) }.forEach(tray::cancel)
        // Posts in sorted tag order. An item with no emission of the same generation is posted
        // silently with its last occurrence, or 0 if it has none.
        active.forEach { (tag, item) ->
            tray.post(tag, emissions.firstOrNull { it.item.generation == item.generation } ?: NotificationEmission(item, NotificationReducer.lastOccurrence(state, item.generation) ?: 0L, sound = false, openPanel = false))
        }
    }

}
