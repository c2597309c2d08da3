/*
 * Serializable per-binding state for the reminder panel, holding the selected generation,
 * per-generation drafts and a display queue kept in step with incoming items. Calls that take a
 * binding either reset the state or leave it untouched when the binding differs.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable

@Serializable
data class ReminderPanelState(
    val binding: String,
    val selected: String? = null,
    val requestRevision: Long = -1L,
    val drafts: Map<String, ReminderDraft> = emptyMap(),
    val queue: List<String> = emptyList(),
) {
    fun scopedTo(binding: String): ReminderPanelState =
        if (this.binding == binding) this else ReminderPanelState(binding)

    fun request(binding: String, revision: Long, generation: String?, mode: String): ReminderPanelState {
        // A repeated revision is ignored, so each revision is applied at most once; with the
        // default of -1, any first revision other than -1 is accepted.
        if (this.binding != binding || revision == requestRevision) return this
        val nextSelected = generation ?: selected
        val nextDrafts = nextSelected?.let {
            drafts + (it to (drafts[it] ?: ReminderDraft()).copy(mode = mode))
        } ?: drafts
        return copy(selected = nextSelected, requestRevision = revision, drafts = nextDrafts)
    }

    fun select(generation: String): ReminderPanelState = copy(selected = generation)

    fun reconcile(items: List<NotificationItem>): ReminderPanelState {
        val generations = items.map(NotificationItem::generation).toSet()
        // Keep the existing order of still-present generations, then append new ones
        val nextQueue = queue.filter(generations::contains) + items.map(NotificationItem::generation).filterNot(queue::contains)
        // Example: if "b" is selected and items hold [a, c], the queue [a, c] makes "a" selected;
        // with empty items the selection becomes null.
        val nextSelected = selected?.takeIf(generations::contains) ?: nextQueue.firstOrNull()
        return copy(selected = nextSelected, queue = nextQueue)
    }

    fun edit(generation: String, change: (ReminderDraft) -> ReminderDraft): ReminderPanelState =
        copy(drafts = drafts + (generation to change(drafts[generation] ?: ReminderDraft())))

    fun current(items: List<NotificationItem>): NotificationItem? =
        items.firstOrNull { it.generation == selected } ?: items.firstOrNull()

    fun shouldFinish(automatic: Boolean, items: List<NotificationItem>): Boolean {
        if (items.isEmpty()) return true
        return false
    }
}
