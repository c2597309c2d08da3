package ru.elmevio.task.notifications

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun textOf(state: MutableState<String>): String = state.value

// A reminder box: the animated reminder page, with a progress bar at the bottom while loading.
@Composable
private fun ReminderBox(
    item: NotificationItem,
    draft: ReminderDraft,
    notification: State<NotificationSnapshot>,
    hasFutureReminder: Boolean,
    confirmationKind: State<ReminderConfirmationKind?>,
    confirmationToast: MutableState<String?>,
    onDismissConfirmation: () -> Unit,
    pendingCaptured: MutableState<Boolean>,
    capturedReminder: MutableState<CapturedReminder?>,
    preferredRelativeSnooze: State<PreferredRelativeSnooze?>,
    coroutineScope: CoroutineScope,
    notificationRuntime: NotificationRuntime,
    rescheduledOn: String,
    nativeReminderToast: Float,
    nativeReminderToastVisible: Boolean,
    customDateTimeStrictOption: MutableState<DateTimeOption>,
    calendarBoundsNow: Long,
) {
    Box(contentAlignment = Alignment.TopStart) {
        val activeComment = NotificationReducer.comment(snapshotOf(notification), item)
        // True when this item has an attempt that did not end in a conflict.
        val hasActiveAttempt = snapshotOf(notification).attempts.any {
            it.item.subjectId == item.subjectId && it.phase != "conflict"
        }
        // The page's hasFutureReminder comes from the attempts scan above. The parameter of the
        // same name goes to the page content instead.
        val page = ReminderPage(
            item = item,
            draft = draft,
            comment = activeComment,
            error = snapshotOf(notification).error,
            hasFutureReminder = hasActiveAttempt,
        )
        // The fade and size animation runs only when the content key changes, which is the item's
        // generation paired with the draft mode. A new comment or error under the same key updates
        // the page in place without a transition. Height is measured unbounded and anchored at the
        // bottom, so a page taller than the box is not clipped and resizes from its bottom edge.
        AnimatedContent(
            targetState = page,
            modifier = Modifier.wrapContentHeight(
                alignment = Alignment.Bottom,
                unbounded = true,
            ),
            transitionSpec = {
                fadeIn(animationSpec = reminderTween()) togetherWith
                    fadeOut(animationSpec = reminderTween()) using
                    SizeTransform(
                        sizeAnimationSpec = { _, _ ->
                            reminderTween<IntSize>()
                        },
                    )
            },
            contentAlignment = Alignment.BottomCenter,
            label = "reminder-page",
            contentKey = { it.item.generation to it.draft.mode },
        ) { targetPage ->
            targetPage.reminderPageContent(
                hasFutureReminder = hasFutureReminder,
                confirmationKind = confirmationKind,
                confirmationToast = confirmationToast,
                onDismissConfirmation = onDismissConfirmation,
                pendingCaptured = pendingCaptured,
                capturedReminder = capturedReminder,
                preferredRelativeSnooze = preferredRelativeSnooze,
                coroutineScope = coroutineScope,
                notificationRuntime = notificationRuntime,
                rescheduledOn = rescheduledOn,
                notification = notification,
                nativeReminderToast = nativeReminderToast,
                nativeReminderToastVisible = nativeReminderToastVisible,
                customDateTimeStrictOption = customDateTimeStrictOption,
                calendarBoundsNow = calendarBoundsNow,
            )
        }
        if (isLoading(pendingCaptured)) {
            // This is declared after the animated page, so it draws on top of it as a 2 dp strip
            // along the bottom edge.
            LinearProgressIndicator(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp),
            )
        }
    }
}
