/*
 * Finds the acceptance item matching a displayed notification, returning null unless the snapshot
 * has the same binding, a non-blank owner, and still holds an item with the displayed generation,
 * subject and version.
 */
package ru.elmevio.task.notifications

internal object NotificationAcceptance {
    fun target(
        snapshot: NotificationSnapshot,
        binding: String,
        displayed: NotificationItem,
    ): NotificationItem? {
        if (snapshot.binding != binding || snapshot.owner.isBlank()) return null
        // The displayed notification must still be present in the snapshot.
        if (snapshot.items.none {
                it.generation == displayed.generation &&
                    it.subjectId == displayed.subjectId &&
                    it.taskVersion == displayed.taskVersion
            }
        ) {
            return null
        }

        // Null when no acceptance item or more than one matches the subject and version.
        return snapshot.items.singleOrNull {
            it.kind == "acceptance" &&
                it.subjectId == displayed.subjectId &&
                it.taskVersion == displayed.taskVersion
        }
    }
}
