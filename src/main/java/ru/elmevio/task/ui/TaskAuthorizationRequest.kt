/*
 * Renders an approval card for a task: its text, the author's and assignee's surnames, and buttons
 * to approve or reject. Approval sends at once, while rejection first opens a confirmation dialog.
 * Both paths end in sendAuthorizationDecision, which applies the same authorizationDecisionEnabled
 * check that gates the buttons and then hands the task id, the "authorize" action, the task
 * version and a JSON body with the approved flag to the supplied callback.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * Returns null without calling send when the decision is not enabled; otherwise it returns
 * whatever send returns.
 */
fun sendAuthorizationDecision(
    task: Task,
    approved: Boolean,
    busy: Boolean,
    unknown: Boolean,
    send: (String, String, Long, JsonObject) -> String?,
): String? {
    // This repeats the gate that sets the buttons' enabled state, so every send path is checked by
    // one rule even if the flags changed after the button was drawn.
    if (!authorizationDecisionEnabled(task, busy, unknown)) {
        return null
    }
    // The task's version goes with its id, and the body holds only the approved flag, so approve
    // and reject differ only in that boolean.
    return send(
        task.id,
        "authorize",
        task.version,
        buildJsonObject { put("approved", approved) },
    )
}

@Composable
fun TaskAuthorizationRequest(
    task: Task,
    users: List<UserProfile>,
    busy: Boolean,
    actions: TaskModelUiActions,
    ownScreen: Boolean,
    onDetails: () -> Unit,
) {
    // Holds the task whose rejection is being confirmed; null means no dialog. Keying remember on
    // task.id drops a pending dialog when the card shows another task.
    var rejecting by remember(task.id) { mutableStateOf<Task?>(null) }
    val decisionEnabled = authorizationDecisionEnabled(task, busy, actions.hasPendingWrite)
    LaunchedEffect(task.isClosed, task.authorizationState, task.actionRights?.canDecideAuthorization, busy, actions.hasPendingWrite, ownScreen) {
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tapping the text opens details; long text is cut to two lines with an ellipsis.
        Text(
            text = task.text,
            modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "Подробности задачи") { onDetails() },
            lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Derived from bodyLarge: a 16sp font gives 12sp text with 14sp line height. coerceAtLeast
        // keeps both at 1sp or more for very small base sizes.
        val lineStyle = MaterialTheme.typography.bodyLarge.copy(
            fontSize = (MaterialTheme.typography.bodyLarge.fontSize.value - 4f).coerceAtLeast(1f).sp,
            lineHeight = (MaterialTheme.typography.bodyLarge.fontSize.value - 2f).coerceAtLeast(1f).sp,
        )
        Text(
            text = "АВТОР: ${users.surnameOf(task.creatorId)}",
            color = ElmevioColors.secondary,
            style = lineStyle,
        )
        Text(
            text = "ИСПОЛНЯЕТ: ${users.surnameOf(task.assigneeId)}",
            color = ElmevioColors.warning,
            style = lineStyle,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Approval sends with no confirmation, and the callback's return value is ignored
            // here.
            TextButton(
                onClick = { sendAuthorizationDecision(task, true, busy, actions.hasPendingWrite, actions.onSaveField) },
                enabled = decisionEnabled,
                colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.success),
                contentPadding = PaddingValues(0.dp),
            ) { Text("Согласовать", color = if (decisionEnabled) ElmevioColors.success else ElmevioColors.disabled) }
            // Rejecting only records the task, which opens the dialog below; nothing is sent yet.
            TextButton(
                onClick = { rejecting = task },
                enabled = decisionEnabled,
                colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.error),
                contentPadding = PaddingValues(0.dp),
            ) { Text("Отказать", color = if (decisionEnabled) ElmevioColors.error else ElmevioColors.disabled) }
        }
    }
    // The dialog works on the task captured at click time. Confirming clears the state before
    // sending, so the dialog closes whatever the send returns.
    rejecting?.let { selected ->
        AlertDialog(
            onDismissRequest = { rejecting = null },
            confirmButton = {
                TextButton(onClick = {
                    rejecting = null
                    sendAuthorizationDecision(selected, false, busy, actions.hasPendingWrite, actions.onSaveField)
                }, enabled = decisionEnabled, colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.error)) {
                    // The label colour follows decisionEnabled, so the text also greys out when
                    // the button is disabled.
                    Text("Отказать", color = if (decisionEnabled) ElmevioColors.error else ElmevioColors.disabled)
                }
            },
            dismissButton = {
                TextButton(onClick = { rejecting = null }, content = authorizationRejectCancelButton)
            },
            title = authorizationRejectTitle,
            text = authorizationRejectText,
        )
    }
}

/**
 * Takes the first profile whose uid matches and falls back to the placeholder "Участник" when none
 * does.
 */
private fun List<UserProfile>.surnameOf(uid: String?): String =
    firstOrNull { it.uid == uid }?.surname ?: "Участник"
