/*
 * Merges the local completion journal into a task snapshot so the task shows a completion, reverse
 * or reopen before the server confirms it. projectCompletion picks the newest matching entry and
 * checks whether the snapshot already supersedes it. Otherwise it copies the entry's status,
 * ordering fields and lock flags onto a copy of the task.
 */
package ru.elmevio.task.team

import ru.elmevio.task.model.Task

// Overlays the latest local completion journal entry for this task onto the task snapshot.
internal fun Task.projectCompletion(
    owner: String,
    entries: List<CompletionEntry>,
    viewMember: String = owner,
    currentDay: String? = null,
): Task {
    val task = this
    // begin appends, so the last match is the newest entry.
    val entry = entries.lastOrNull {
        // An entry matches only when owner, team and task id all agree. With no match, the
        // snapshot is returned as is.
        it.owner == owner && it.team == task.companyId && it.taskId == task.id
    } ?: return task
    // This is true only when the snapshot's own command id equals the entry's command or reverse
    // command id. Null entry ids are dropped by listOfNotNull and never match.
    val snapshotCarriesEntryCommand = task.myCompletionCommandId != null &&
        task.myCompletionCommandId in listOfNotNull(entry.commandId, entry.reverseCommandId)
    // A newer server snapshot wins unless it still carries one of this entry's command ids;
    // archived tasks are never overlaid.
    if ((task.version > (entry.reverseVersion ?: entry.confirmedVersion ?: entry.version) && !snapshotCarriesEntryCommand) ||
        task.myArchived
    ) {
        // Example: the entry has version 7, no reverseVersion and confirmedVersion 9, and the
        // snapshot has version 10 with another command id. Since 10 > 9, the snapshot is returned
        // untouched.
        return task
    }
    val isViewMember = viewMember == entry.viewMember
    // A null anchorDay matches every day, including a null currentDay.
    val sameDay = entry.anchorDay == null || currentDay == entry.anchorDay
    // Ordering fields apply only for the same viewing member and, when anchored, the same day;
    // otherwise they are cleared.
    val scoped = isViewMember && sameDay
    // A wanted reverse shows the task as active, whatever the recorded result status.
    val status = if (entry.desiredReverse) "active" else entry.resultStatus
    // When the entry is not scoped, section, beforeId and afterId become null, so no stale
    // ordering hint reaches another member or day.
    val section = entry.section.takeIf { scoped }
    val beforeId = entry.beforeId.takeIf { scoped }
    val afterId = entry.afterId.takeIf { scoped }
    // Pending holds until a reverse or reopen is settled and the snapshot reaches the recorded
    // version.
    return task.copy(
        optimisticStatus = status,
        completionSection = section,
        completionBefore = beforeId,
        completionAfter = afterId,
        completionCanReverse = entry.action != "reopen" && entry.canReverse && !entry.desiredReverse,
        completionWriteLocked = (
            entry.desiredReverse &&
                (!entry.settled || task.version < (entry.reverseVersion ?: entry.version))
            ) ||
            (
                entry.action == "reopen" &&
                    (
                        !entry.settled ||
                            task.version < (entry.confirmedVersion ?: entry.version)
                        )
                ),
        completionOrderSnapshot = scoped && entry.orderSnapshot,
        completionMovedAt = entry.originalMovedAt
            .takeIf { scoped },
        completionControlAt = entry.originalControlAt
            .takeIf { scoped },
        completionActionOrder = entry.actionOrder
            .takeIf { scoped },
    )
}
