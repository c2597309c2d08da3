/*
 * Renders one row of a lazy task list, choosing the row's content by the kind of ActiveListItem at
 * the given index. The class captures the list, the UI state, shared mutable states and callbacks
 * once, and the lazy list calls invoke with its item scope and an index. Every row records its
 * on-screen y position in renderedPositions and gets placement animations. Only the highlighted
 * team task is tinted and marked selected. Section headers toggle their name in collapsedSections,
 * while team task rows work out permission, completion and overdue flags and pass user actions
 * back through the callbacks.
 */
package ru.elmevio.task.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Clock

import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPlanningPolicy
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.ui.theme.ElmevioColors
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/**
 * The MutableState and MutableMap fields are shared with the caller, so writes made here to the
 * highlight, collapsed sections, scroll flag, reminder row or rendered positions are seen by
 * whoever owns them.
 */
internal class TaskListItemContent(
    private val items: List<ActiveListItem>,
    private val renderedPositions: MutableMap<String, Float>,
    private val highlightedTaskId: MutableState<String?>,
    private val state: ElmevioTaskUiState,
    private val taskModelActions: TaskModelUiActions?,
    private val ownScreen: Boolean,
    private val onTaskClicked: (Task) -> Unit,
    private val collapsedSections: MutableState<Set<String>>,
    private val onJoinRequestClick: () -> Unit,
    private val onJoinRequestApprove: (JoinRequest) -> Unit,
    private val onJoinRequestReject: (JoinRequest) -> Unit,
    private val taskPermissions: (Task) -> TaskPermissions,
    private val pendingReviewIds: Set<String>,
    private val presentationTab: TaskTab,
    private val zone: String,
    private val scrollToExpanded: MutableState<Boolean>,
    private val listState: LazyListState,
    private val onTaskAdvance: (Task) -> Unit,
    private val onApproverChanged: (Task, String) -> Unit,
    private val onUpdateTaskContent: (Task, String, String) -> Unit,
    private val onTaskReturn: (Task) -> Unit,
    private val reminderRuntime: NotificationRuntime?,
    private val rowTimeOpening: MutableState<String?>,
    private val presentationClock: MutableState<Clock>,
) {
    /**
     * The index must be valid for items, because the list lookup throws on an out-of-range index
     * instead of skipping the row.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // On each layout pass the Box writes its y position in root coordinates under the item's
        // rendered key, overwriting any earlier entry, so the map holds the latest placement of
        // each rendered key.
        Box(
            modifier = Modifier
                .then(
                    with(scope) {
                        // animateItem is an extension on LazyItemScope, so it is reached through
                        // with(scope). Items fade in over 180 ms, fade out over 120 ms and move
                        // with a medium-low stiffness spring.
                        Modifier.animateItem(
                            fadeInSpec = tween(durationMillis = 180),
                            placementSpec = spring(stiffness = Spring.StiffnessMediumLow),
                            fadeOutSpec = tween(durationMillis = 120),
                        )
                    }
                )
                .onGloballyPositioned { coordinates ->
                    renderedPositions[item.renderedKey()] = coordinates.positionInRoot().y
                }
                .background(
                    if (item is ActiveListItem.TeamTask &&
                        highlightedTaskId.value == item.task.id
                    ) {
                        // A 12% alpha accent tint marks the highlighted team task.
                        ElmevioColors.Accent.copy(alpha = 0.12f)
                    } else {
                        // Every other item, and any team task that is not highlighted, keeps a
                        // transparent background.
                        Color.Transparent
                    }
                )
                .semantics {
                    if (item is ActiveListItem.TeamTask) {
                        // The accessibility selected state follows the same highlight check, and
                        // non-task items leave it unset.
                        selected = highlightedTaskId.value == item.task.id
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
        // Both request branches call requireNotNull on taskModelActions, which throws
        // IllegalArgumentException when it is null. Such items are therefore valid only when
        // actions are supplied.
        when (item) {
            is ActiveListItem.AuthorizationRequest -> TaskAuthorizationRequest(
                task = item.task,
                users = state.users,
                busy = state.isBusy,
                actions = requireNotNull(taskModelActions),
                ownScreen = ownScreen,
                onDetails = { onTaskClicked(item.task) },
            )

            is ActiveListItem.AcceptanceRequest -> TaskAcceptanceRequest(
                task = item.task,
                users = state.users,
                busy = state.isBusy,
                actions = requireNotNull(taskModelActions),
                onDetails = { onTaskClicked(item.task) },
            )

            is ActiveListItem.Section -> {
                // Collapse state is keyed by section name, so two sections with the same name
                // collapse together.
                val isCollapsed = item.section.name in collapsedSections.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The set is copied, then the name is toggled. add returns false when
                            // the name is already present, so it is removed instead. Assigning the
                            // new set lets the MutableState notice the change. Example: from
                            // {"A"}, tapping A gives {} and tapping B gives {"A","B"}.
                            collapsedSections.value = collapsedSections.value.toMutableSet().apply {
                                if (!add(item.section.name)) remove(item.section.name)
                            }
                        }
                        .padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = item.section.title,
                        color = ElmevioColors.Heading,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The count shows after the title, so a count of 3 renders as " (3)".
                    Text(
                        text = " (${item.count})",
                        color = ElmevioColors.Accent,
                        fontSize = 18.sp,
                    )
                    // Chevron indicator
                    Text(
                        text = if (isCollapsed) " ⌄" else " ⌃",
                        color = ElmevioColors.Accent,
                        fontSize = 16.sp,
                    )
                }
            }

            is ActiveListItem.PendingJoinRequest -> JoinRequestSystemRow(
                request = item.request,
                onClick = onJoinRequestClick,
                onApprove = onJoinRequestApprove,
                onReject = onJoinRequestReject,
                actionsLocked = state.isBusy,
                companyName = state.company?.name.orEmpty(),
            )
            is ActiveListItem.TeamTask -> {
                val task = item.task
                // Permissions are computed on every composition through the supplied function.
                val permissions = taskPermissions(task)
                val reviewPending = task.id in pendingReviewIds
                // Either the checkbox permission or the accept permission is enough to change the
                // done state.
                val canChangeDoneState = permissions.canToggleCheckbox || permissions.canAccept
                // All three conditions must hold. Example: not busy, not write-locked,
                // completionCanReverse false, canToggleCheckbox false and canAccept true gives
                // allowed. The same task with completionWriteLocked true is never allowed.
                val completionAllowed = !state.isBusy &&
                    !task.completionWriteLocked &&
                    (task.completionCanReverse || canChangeDoneState)
                // The checkbox is disabled while a review is pending for the task. A task counts
                // as overdue only when it is open, its due instant is before the presentation
                // clock's current instant, and the current user is its assignee, its creator or an
                // observer. A null dueAt never counts as overdue. onReturn pins the scroll
                // position the same way onAdvance does.
                TaskRow(
                    task = task,
                    state = state,
                    permissions = permissions,
                    isCheckboxEnabled = !reviewPending,
                    isReviewPending = reviewPending,
                    isCompletionAllowed = completionAllowed,
                    onOpen = { openedTask ->
                        if (!state.isBusy) {
                            // Taps while busy are ignored. Otherwise the scroll flag is set before
                            // the click callback runs, so the caller can scroll to the opened
                            // task.
                            scrollToExpanded.value = true
                            onTaskClicked(openedTask)
                        }
                    },
                    onAdvance = { advancedTask ->
                        // Holds the current scroll position while the task moves in the list.
                        listState.requestScrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
                        onTaskAdvance(advancedTask)
                    },
                    onReturn = { returnedTask ->
                        listState.requestScrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
                        onTaskReturn(returnedTask)
                    },
                    onApproverChanged = onApproverChanged,
                    onEdit = onUpdateTaskContent,
                    canAccept = permissions.canAccept,
                    canReturn = permissions.canReturnFromDetails,
                    onSuspend = onTaskReturn,
                    actions = taskModelActions,
                    timeDisplay = if (presentationTab == TaskTab.ACTIVE && taskModelActions != null && ownScreen) {
                        // A row date appears only on the ACTIVE tab of the user's own screen when
                        // actions are present. Everywhere else timeDisplay is null.
                        TaskPlanningPolicy.rowDate(taskListDate(task, ownScreen), zone, presentationClock.value)
                    } else null,
                    isOverdue = !task.isClosed &&
                        task.dueAt?.toInstant()?.isBefore(presentationClock.value.instant()) == true &&
                        (task.assigneeId == state.currentUserId || task.creatorId == state.currentUserId || state.currentUserId in task.observerIds),
                    onReminderClick = {
                        if (reminderRuntime != null && ownScreen && taskModelActions != null && !state.isBusy) {
                            // This records the task id in rowTimeOpening. It happens only when a
                            // reminder runtime exists, the screen is the user's own, actions are
                            // present and the state is not busy.
                            rowTimeOpening.value = task.id
                        }
                    },
                )
            }
        }
        }
    }
}
