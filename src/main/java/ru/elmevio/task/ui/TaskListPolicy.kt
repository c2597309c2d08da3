/*
 * Holds the task list's display rules: how tasks are filtered per tab and screen, how they are
 * grouped into date sections and sorted within them, and where the list should scroll when its
 * keys change. The filter functions drop duplicate ids and then pick a filter and sort order by
 * comparing the selected user with the current user. sectionTaskComparator builds a chain of
 * comparators in which each one asks the previous link first and uses its own key only on a tie.
 * The scroll helpers compare an old and a new list of row keys, where task rows use the "task:"
 * prefix.
 */
package ru.elmevio.task.ui

import java.time.Clock
import java.time.Instant
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskDateSection
import ru.elmevio.task.model.TaskPlanningPolicy
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.viewmodel.TaskTab

/**
 * Orders by the enum ordinal that TaskPriority.fromValue returns, lower first, then by manual
 * order, then by creation time.
 */
internal fun taskPriorityComparator(): Comparator<Task> = compareBy<Task> {
    TaskPriority.fromValue(
        it.priority,
    ).ordinal
}.thenBy { it.order }.thenBy { it.createdAt }

/**
 * On the own screen the personal plan's control time decides; elsewhere the due date does, and a
 * missing date gives null.
 */
internal fun taskListDate(task: Task, ownScreen: Boolean): Instant? = if (ownScreen) {
    task.myPlan?.controlAt
} else {
    task.dueAt
}?.toInstant()

/**
 * Precedence is a stored completion section (parsed by enum name, so an unknown name throws), then
 * a stored list section for that screen, then a section computed from the list date and the clock.
 */
internal fun taskSection(task: Task, ownScreen: Boolean, zone: String, clock: Clock): TaskDateSection =
    task.completionSection?.let(TaskDateSection::valueOf)
        ?: (if (!ownScreen) task.memberList?.section else task.myListSection)
        ?: TaskPlanningPolicy.section(taskListDate(task, ownScreen), zone, clock)

/**
 * Each chain lives in an anonymous object so that later vals can refer to earlier ones; only the
 * last link is returned, and it applies every earlier criterion in order.
 */
internal fun sectionTaskComparator(ownScreen: Boolean, zone: String, clock: Clock): Comparator<Task> =
    if (!ownScreen) {
        val comparators = object {
            // compareValues puts false before true, so tasks optimistically marked completed sort
            // after open ones.
            val completed = Comparator<Task> { a, b ->
                compareValues(a.optimisticStatus == "completed", b.optimisticStatus == "completed")
            }
            // The completion action order only counts for completed tasks; for others it becomes
            // null, and null sorts first.
            val completionAction = Comparator<Task> { a, b ->
                completed.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(
                        a.completionActionOrder.takeIf { a.optimisticStatus == "completed" },
                        b.completionActionOrder.takeIf { b.optimisticStatus == "completed" },
                    )
            }
            // A task with no member position gets Long.MAX_VALUE, so it falls after every
            // positioned task.
            val memberPosition = Comparator<Task> { a, b ->
                completionAction.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(a.memberList?.position ?: Long.MAX_VALUE, b.memberList?.position ?: Long.MAX_VALUE)
            }
            // Id is the last tie-break, so equal tasks still get a stable, deterministic order.
            val memberTask = Comparator<Task> { a, b ->
                memberPosition.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
            }
        }
        comparators.memberTask
    } else {
        val comparators = object {
            // taskSection is recomputed on every comparison, reading the clock each time; sections
            // follow enum ordinal order.
            val dateSection = Comparator<Task> { a, b ->
                compareValues(
                    taskSection(a, true, zone, clock).ordinal,
                    taskSection(b, true, zone, clock).ordinal,
                )
            }
            // An optimistic status overrides the server state, and isClosed is used only when no
            // optimistic status is set.
            val completed = Comparator<Task> { a, b ->
                dateSection.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(
                        a.optimisticStatus == "completed" || (a.optimisticStatus == null && a.isClosed),
                        b.optimisticStatus == "completed" || (b.optimisticStatus == null && b.isClosed),
                    )
            }
            val completionAction = Comparator<Task> { a, b ->
                completed.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(
                        a.completionActionOrder.takeIf { a.optimisticStatus == "completed" },
                        b.completionActionOrder.takeIf { b.optimisticStatus == "completed" },
                    )
            }
            // Overdue authored tasks without a control date go first
            val overdueAuthored = Comparator<Task> { a, b ->
                completionAction.compare(a, b).takeIf { it != 0 } ?: compareValues(
                    b.overdueAuthored && b.creatorId != b.assigneeId && b.myPlan?.controlAt == null,
                    a.overdueAuthored && a.creatorId != a.assigneeId && a.myPlan?.controlAt == null,
                )
            }
            // The arguments are swapped, so later move times come first, and a task with a move
            // time precedes one without. While completionOrderSnapshot is set, the frozen snapshot
            // value is used instead of the live plan.
            val completionMovement = Comparator<Task> { a, b ->
                overdueAuthored.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(
                        if (b.completionOrderSnapshot) b.completionMovedAt else b.myPlan?.movedAt?.time,
                        if (a.completionOrderSnapshot) a.completionMovedAt else a.myPlan?.movedAt?.time,
                    )
            }
            // Earlier control times come first, and tasks with no control time lead. Snapshot
            // values apply as in the movement step.
            val completionControl = Comparator<Task> { a, b ->
                completionMovement.compare(a, b).takeIf { it != 0 }
                    ?: compareValues(
                        if (a.completionOrderSnapshot) a.completionControlAt else a.myPlan?.controlAt?.time,
                        if (b.completionOrderSnapshot) b.completionControlAt else b.myPlan?.controlAt?.time,
                    )
            }
            // Only tasks tied on every plan criterion reach the manual order, then the creation
            // time, then the id.
            val segmentOrder = Comparator<Task> { a, b ->
                completionControl.compare(a, b).takeIf { it != 0 } ?: compareValues(a.order, b.order)
            }
            val segmentCreated = Comparator<Task> { a, b ->
                segmentOrder.compare(a, b).takeIf { it != 0 } ?: compareValues(a.createdAt, b.createdAt)
            }
            val finalTask = Comparator<Task> { a, b -> segmentCreated.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id) }
        }
        comparators.finalTask
    }

/**
 * Newest first; the date key depends on status. A pending task submitted at T1 uses T1, a
 * completed one with no completedAt uses its submission time, and all others use createdAt.
 */
internal fun archiveTaskComparator(): Comparator<Task> = compareByDescending<Task> {
    if (it.status == "pending_acceptance") {
        it.submittedForAcceptanceAt ?: it.createdAt
    } else if (it.status == "completed") {
        it.completedAt ?: it.submittedForAcceptanceAt ?: it.createdAt
    } else {
        it.createdAt
    }
}

/**
 * distinctBy keeps the first occurrence of each id. The visibility filter keeps a hidden task only
 * when it has action rights or the current user explicitly takes part in it.
 */
internal fun assignedTasksForTab(
    tasks: List<Task>,
    selectedUserId: String,
    currentUserId: String,
    completedTab: Boolean,
): List<Task> {
    val isOwn = selectedUserId == currentUserId
    return tasks
        .distinctBy { it.id }
        .filter { (it.actionRights != null || !it.isHidden || isExplicitTaskParticipant(it, currentUserId)) }
        .let { visible ->
            if (completedTab) {
                // Because isOwn is required here, the completed tab of another user always yields
                // an empty list.
                visible.filter {
                    it.isClosed &&
                        isOwn &&
                        (
                            (it.myArchived || it.actionRights == null) &&
                                isExplicitTaskParticipant(it, currentUserId)
                            )
                }.sortedWith(archiveTaskComparator())
            } else if (!isOwn) {
                // A task with action rights is matched by its member list's member id, any other
                // task by its assignee. Tasks with a due date sort before those without.
                visible
                    .filter {
                        (if (it.actionRights != null) it.memberList?.memberId else it.assigneeId) ==
                            selectedUserId
                    }
                    .sortedWith(
                        compareBy<Task> { it.dueAt == null }
                            .thenBy { it.dueAt }
                            .thenBy { it.taskNumber ?: it.order }
                            .thenBy { it.createdAt }
                            .thenBy { it.id },
                    )
            } else {
                visible
                    .filter {
                        // A completion section or the retained flag keeps a just-completed task in
                        // the active list. For open tasks a non-null personalActive decides;
                        // otherwise any listed role of the current user qualifies.
                        it.completionSection != null || it.retainedCompleted ||
                            !it.isClosed && (
                                it.personalActive ?: (
                                    it.assigneeId == currentUserId ||
                                        currentUserId in it.observerIds ||
                                        it.authorizationUserId == currentUserId && it.authorizationState == "pending" ||
                                        it.effectiveApproverId == currentUserId && it.status == "pending_acceptance" ||
                                        it.overdueAuthored
                                    )
                                )
                    }
                    .sortedWith(
                        compareByDescending<Task> { it.overdueAuthored }
                            .thenBy { it.myPlan?.controlAt ?: it.createdAt }
                            .thenBy { it.order }
                            .thenBy { it.createdAt }
                            .thenBy { it.id },
                    )
            }
        }
}

/**
 * A server participation flag, when present, wins over the local role check.
 */
internal fun isExplicitTaskParticipant(task: Task, userId: String): Boolean =
    (
        task.actionRights?.isParticipant ?: (
            userId == task.creatorId ||
                userId == task.authorRepresentativeId ||
                userId == task.assigneeId ||
                userId == task.effectiveApproverId ||
                userId == task.authorizationUserId ||
                userId in task.observerIds
            )
        )

/**
 * On the own screen it shows tasks the current user must approve; for another user it shows that
 * user's tasks that canAccept allows. Newest submissions come first, falling back to createdAt.
 */
internal fun pendingReviewTasksForScreen(
    tasks: List<Task>,
    selectedUserId: String,
    currentUserId: String,
    canAccept: (Task) -> Boolean,
): List<Task> = tasks
    .asSequence()
    .filter {
        it.actionRights != null || !it.isHidden ||
            currentUserId == it.creatorId ||
            currentUserId == it.assigneeId ||
            currentUserId == it.effectiveApproverId
    }
    .filter { it.status == "pending_acceptance" }
    .filter {
        if (selectedUserId == currentUserId) {
            it.effectiveApproverId == currentUserId
        } else {
            it.assigneeId == selectedUserId && canAccept(it)
        }
    }
    .distinctBy { it.id }
    .sortedByDescending { it.submittedForAcceptanceAt ?: it.createdAt }
    .toList()

/**
 * A task matches only when its closed state fits the tab, so a focused open task is not found on
 * the completed tab.
 */
internal fun focusedTaskForTab(tasks: List<Task>, focusedTaskId: String?, completedTab: Boolean): Task? =
    tasks.firstOrNull { it.id == focusedTaskId && it.isClosed == completedTab }

internal fun shouldShowJoinRequestActions(isAdmin: Boolean, completedTab: Boolean): Boolean =
    isAdmin && !completedTab

/**
 * The clock defaults to UTC system time and can be replaced, for example to get repeatable labels.
 */
internal fun taskReminderLabel(task: Task, zone: String, clock: Clock = Clock.systemUTC()): String = if (task.myPlan == null) {
    "Нет личного плана"
} else {
    TaskPlanningPolicy.dueLabel(task.myPlan?.controlAt?.toInstant(), zone, clock)
}

/**
 * Requires an explicit right to decide; a task without action rights never counts as an
 * authorization request.
 */
internal fun isAuthorizationRequest(task: Task): Boolean =
    task.actionRights?.canDecideAuthorization == true &&
        !task.isClosed &&
        task.authorizationState == "pending"

internal fun authorizationDecisionEnabled(task: Task, busy: Boolean, pendingWrite: Boolean): Boolean =
    isAuthorizationRequest(task) && !busy && !pendingWrite

/**
 * Adding or removing a section name works like a toggle.
 */
internal fun toggleTaskSection(collapsed: List<String>, section: String): List<String> =
    if (section in collapsed) collapsed - section else collapsed + section

/**
 * The math is done in Long so that large inputs cannot overflow. For example 200 − 80 − 8 gives
 * 112, and a capsule 300 wide is clamped to 0.
 */
internal fun reservedTaskTitleWidth(available: Int, capsuleWidth: Int, gap: Int): Int =
    (available.toLong() - capsuleWidth - gap).coerceIn(0L, available.toLong()).toInt()

/**
 * Gives an index only when the explicit request targets the expanded task and its "task:" key is
 * in the list.
 */
internal fun expandedTaskScrollTarget(keys: List<String>, explicitRequest: String?, expandedId: String?): Int? =
    explicitRequest?.takeIf { it == expandedId }?.let { keys.indexOf("task:" + it).takeIf { index -> index >= 0 } }

internal fun insertedTaskScrollTarget(
    previousKeys: List<String>,
    currentKeys: List<String>,
    firstVisibleIndex: Int,
    lastVisibleIndex: Int,
    isScrollInProgress: Boolean,
): Int? {
    // An ongoing user scroll or an empty key list means no automatic scroll.
    if (previousKeys.isEmpty() || currentKeys.isEmpty() || isScrollInProgress) return null
    if (firstVisibleIndex < 0 || lastVisibleIndex < firstVisibleIndex) return null
    val insertion = singleTaskInsertion(previousKeys, currentKeys) ?: return null
    // The visible range is widened by one row on each side and clipped to the list. With rows 3..6
    // visible and an insertion at 5, the range is 2..7 and the result is 4.
    val visibleRange = (firstVisibleIndex - 1).coerceAtLeast(0)..(lastVisibleIndex + 1).coerceAtMost(currentKeys.lastIndex)
    // Aims one row above the inserted task so that the row before it stays in view; an insertion
    // at 0 gives 0.
    return (insertion.finalIndex - 1).coerceAtLeast(0).takeIf { insertion.finalIndex in visibleRange }
}

// Finds the single newly added key, provided it is a task key
internal fun singleTaskInsertion(previousKeys: List<String>, currentKeys: List<String>): TaskInsertion? {
    // A hash set makes each membership check constant time.
    val previous = previousKeys.toHashSet()
    // Any count of new keys other than exactly one, or a new key without the task prefix, yields
    // null.
    val inserted = currentKeys.filterNot(previous::contains)
        .singleOrNull()
        ?.takeIf { it.startsWith("task:") }
        ?: return null
    val index = currentKeys.indexOf(inserted)
    // precedingKey is null when the inserted key is first in the list.
    return TaskInsertion(inserted, index, currentKeys.getOrNull(index - 1))
}

/**
 * Scrolls to the row that will precede the requested task, found in the current keys; if that row
 * is missing it falls back to index 0, or null for an empty list.
 */
internal fun requestedTaskScrollTarget(
    currentKeys: List<String>,
    finalKeys: List<String>,
    taskId: String,
): Int? = singleTaskInsertion(currentKeys, finalKeys)
    ?.takeIf { it.key == "task:$taskId" }
    ?.let { insertion ->
        insertion.precedingKey?.let(currentKeys::indexOf)?.takeIf { it >= 0 }
            ?: currentKeys.indices.firstOrNull()
    }

internal fun restoreCompletionPositions(tasks: List<Task>): List<Task> = tasks

internal fun taskPresentationTab(tab: TaskTab): TaskTab = tab
