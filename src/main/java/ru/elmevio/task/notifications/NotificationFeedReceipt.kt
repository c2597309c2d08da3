/*
 * Captures a snapshot's owner and binding, plus each item's subject and task version keyed by
 * generation, together with a revision.
 */
package ru.elmevio.task.notifications

class NotificationFeedReceipt internal constructor(
    snapshot: NotificationSnapshot,
    val revision: Long,
) {
    val owner = snapshot.owner
    val binding = snapshot.binding
    /**
     * When two items share a generation, the last one's pair wins.
     */
    val versions: Map<String, Pair<String, Long>> = snapshot.items.associate { it.generation to (it.subjectId to it.taskVersion) }
}
