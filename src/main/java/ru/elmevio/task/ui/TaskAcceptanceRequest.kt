/*
 * Builds the acceptance step of the task list: which tasks wait for the current user's
 * accept-or-return decision, when that decision may be sent, and the card that shows it.
 * `TaskAcceptanceRequest` draws the card and hands the buttons to `TaskAcceptanceActions`. Each
 * click goes through `sendAcceptanceDecision`, which repeats the `acceptanceDecisionEnabled` check
 * before calling `actions.onSaveField`. While `actions.hasPendingWrite` is set, the outcome of an
 * earlier write is unknown, so decisions stay disabled and only a retry is offered. The file also
 * holds a predicate and a card date formatter used elsewhere in the list.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * Returns the decision queue for `actor`. On another user's screen the queue is always empty.
 */
internal fun acceptanceRequests(tasks: List<Task>, actor: String, ownScreen: Boolean): List<Task> {
    if (!ownScreen) return emptyList()
    // `distinctBy` keeps the first task seen for each id, so duplicates later in the list are
    // dropped before filtering.
    return tasks.distinctBy(Task::id)
        .filter {
            // A task qualifies only if it is open, waits for acceptance, names `actor` as its
            // effective approver, and explicitly grants accept rights. A null `actionRights`
            // counts as no rights.
            !it.isClosed && it.status == "pending_acceptance" &&
                it.effectiveApproverId == actor && it.actionRights?.canAccept == true
        }
        .sortedBy(Task::submittedForAcceptanceAt)
}

/**
 * `unknown` means an earlier write has no known result; blocking new decisions then keeps a second
 * command from being sent on top of it.
 */
internal fun acceptanceDecisionEnabled(task: Task, busy: Boolean, unknown: Boolean) =
    !task.isClosed && task.status == "pending_acceptance" && task.actionRights?.canAccept == true &&
        !busy && !unknown

/**
 * Returns whatever `send` returns, or null when the decision is refused locally, so null alone
 * does not show whether `send` ran.
 */
internal fun sendAcceptanceDecision(
    task: Task,
    action: String,
    busy: Boolean,
    unknown: Boolean,
    send: (String, String, Long, JsonObject) -> String?,
): String? {
    if (!acceptanceDecisionEnabled(task, busy, unknown)) return null
    // Any action other than these two is rejected.
    if (action !in setOf("accept", "return")) return null
    // Accept needs only the checks above. Return also needs `canReturn`, so both buttons are
    // guarded even if one were shown by mistake.
    if (action == "return" && task.actionRights?.canReturn != true) return null
    // The body is an empty JSON object. The task's `version` is sent together with its id and the
    // action.
    return send(task.id, action, task.version, buildJsonObject { })
}

@Composable
internal fun TaskAcceptanceActions(
    task: Task,
    busy: Boolean,
    actions: TaskModelUiActions,
    returnLabel: String = "Вернуть",
) {
    // Both buttons share one enabled state. The value `sendAcceptanceDecision` returns from a
    // click is discarded.
    val enabled = acceptanceDecisionEnabled(task, busy, actions.hasPendingWrite)
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = { sendAcceptanceDecision(task, "accept", busy, actions.hasPendingWrite, actions.onSaveField) },
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.success),
            contentPadding = PaddingValues(0.dp),
        ) { Text("Принять") }
        // Without return rights, only the accept button is drawn.
        if (task.actionRights?.canReturn == true) {
            TextButton(
                onClick = { sendAcceptanceDecision(task, "return", busy, actions.hasPendingWrite, actions.onSaveField) },
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.error),
                contentPadding = PaddingValues(0.dp),
            ) { Text(returnLabel) }
        }
    }
}

@Composable
internal fun TaskAcceptanceRequest(
    task: Task,
    users: List<UserProfile>,
    busy: Boolean,
    actions: TaskModelUiActions,
    onDetails: () -> Unit,
) {
    // Latest submission of the current work cycle decides who is shown as the submitter
    val submission = task.submissions
        .filter { it.workCycle == task.workCycle }
        .maxByOrNull { it.submittedAt }
    // With no submission in the current work cycle, the assignee is shown as the submitter.
    val userId = submission?.userId ?: task.assigneeId
    // An unknown user id, or one with a null surname, falls back to a generic label.
    val name = users.firstOrNull { it.uid == userId }?.surname ?: "Участник"
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
        Text("ПРИЁМКА РЕЗУЛЬТАТА", color = ElmevioColors.secondary, fontSize = 12.sp, lineHeight = 14.sp)
        Text(
            task.text, overflow = TextOverflow.Ellipsis, maxLines = 2,
            modifier = Modifier.fillMaxWidth().clickable(
                onClickLabel = "Подробности задачи",
                onClick = onDetails,
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text("СДАЛ: $name", color = ElmevioColors.secondary, fontSize = 12.sp, lineHeight = 14.sp)
        TaskAcceptanceActions(task, busy, actions)
        // The write error is shown without changing whether the buttons are enabled.
        actions.writeError?.let {
            Text(it, color = ElmevioColors.error, style = MaterialTheme.typography.bodySmall)
        }
        // The retry hint appears exactly when the decision buttons were disabled because of the
        // pending write.
        if (actions.hasPendingWrite) {
            Text(
                "Результат отправки неизвестен. Повтор проверит прежнюю команду.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Retry is blocked only while busy, not by the pending write it resends.
            TextButton(onClick = actions.onRetryTaskWrite, enabled = !busy) { Text("Повторить отправку") }
        }
    }
}

internal fun awaitingAuthorizationPresentation(task: Task, listOwner: String) =
    task.isClosed.not() && task.status == "active" && task.assigneeId == listOwner &&
        (task.authorizationState in setOf("pending", "rejected"))

/**
 * Formats a due date as day, month abbreviation, optional year, then a new line and a 24-hour
 * time. For example, day 5 of month 3 at 10:07 in the current year gives "5 мар\n10:07".
 */
internal fun taskCardDateLabel(at: Instant?, zone: String, clock: Clock = Clock.systemUTC()): String {
    if (at == null) return "Без срока"
    // `ZoneId.of` throws if `zone` is not a valid zone id.
    val zoneId = ZoneId.of(zone)
    val dateTime = at.atZone(zoneId)
    val months = listOf(
        "янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек",
    )
    // The current year is read from `clock` in the same zone, so the year is omitted only when
    // both instants fall in the same local year there.
    val year = if (dateTime.year == Instant.now(clock).atZone(zoneId).year) "" else " ${dateTime.year}"
    val time = dateTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
    return "${dateTime.dayOfMonth} ${months[dateTime.monthValue - 1]}$year\n$time"
}
