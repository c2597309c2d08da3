package ru.elmevio.task.notifications

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.elmevio.task.R
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * Renders one reminder page. The draft's mode picks which panel is shown: snooze, edit, submit, a
 * confirm step, or the default action list.
 */
@Composable
private fun androidx.compose.animation.AnimatedContentScope.ReminderPageContent(
    page: ReminderPage,
    isOpen: Boolean,
    focusRequest: State<Pair<String, String>?>,
    panel: MutableState<ReminderPanelState>,
    onDismiss: () -> Unit,
    saveBusy: MutableState<Boolean>,
    freshMessage: MutableState<String?>,
    lastCommand: MutableState<String?>,
    scope: CoroutineScope,
    runtime: NotificationRuntime,
    draftKey: String,
    snapshot: State<NotificationSnapshot>,
    maxPanelHeight: Dp,
    sheetMode: Boolean,
    customSnoozeTarget: MutableState<Pair<String, Long>?>,
    nowMillis: Long,
) {

    val item = page.item
    val tab = page.draft
    // Drafts left in edit mode reopen on the action panel.
    val mode = tab.mode.takeIf { it != "edit" } ?: "panel"
    val snooze = tab.days
    val minutes = tab.minutes
    // True only while the sheet is open and the focus request names this item's generation and
    // mode. Back handling, the dismiss gesture and every action are gated on it.
    val activeGeneration = isOpen && focusRequest.value == item.generation to mode

    // In a sub-panel, Back returns to the action list instead of closing the sheet.
    BackHandler(enabled = activeGeneration) {
        if (mode != "panel") edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "panel") } else onDismiss()
    }
    // Actions stay locked while the page is inactive, a save runs, or an attempt for this subject is unconfirmed.
    val isLocked = if (activeGeneration && !saveBusy.value) {
        // Attempts in the "conflict" phase do not lock the page, so the user can act again after a
        // conflict.
        snapshot.value.attempts.any { it.item.subjectId == item.subjectId && it.phase != "conflict" }
    } else true
    // Snoozing is offered only for personal reminders or items NotificationReducer.isRequest
    // accepts, and only when the item allows planning.
    val planningAllowed = item.canPlan && (item.kind == "personal" || NotificationReducer.isRequest(item))

    // Clears the previous message whenever the page or mode changes, so an error from one page is
    // not shown on the next.
    LaunchedEffect(item.generation, mode) { freshMessage.value = null }

    Column(
        Modifier.fillMaxWidth().heightIn(max = maxPanelHeight)
            .then(
                if (sheetMode) reminderDismissGesture(activeGeneration) {
                    // Re-reads the focus request when the gesture fires, because activeGeneration
                    // was captured at composition and may be stale by then.
                    if (isOpen && focusRequest.value == item.generation to mode) onDismiss()
                } else Modifier
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .then(if (sheetMode) Modifier.navigationBarsPadding().imePadding() else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only returned executions use the item's own title as the header.
            Text(if (item.reason == "execution_returned") item.title() else "Напоминание ElmevioTask", Modifier.weight(1f), color = ElmevioColors.secondary, style = MaterialTheme.typography.labelMedium)
            Icon(painterResource(R.drawable.ic_reminder_alert), null, Modifier.size(20.dp), tint = ElmevioColors.error)
        }
        Column {
            Text(item.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            page.comment?.let { Text(it, color = ElmevioColors.secondary, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 21.sp)) }
        }
        page.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        freshMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (page.awaiting) Text("Команда сохранена. Ожидаем ответа сервера; при неизвестном результате повторится прежняя команда.")
        // Shows only the first unconfirmed attempt for this subject. Actions other than submit and
        // accept add no text.
        snapshot.value.attempts.firstOrNull { it.item.subjectId == item.subjectId && it.phase != "conflict" }?.let { attempt ->
            when (attempt.action) {
                "submit" -> Text(if (attempt.item.selfTask == true) "Завершаем задачу — сервер ещё не подтвердил." else "Сдаём на приёмку — сервер ещё не подтвердил.")
                "accept" -> Text("Принимаем результат — сервер ещё не подтвердил.")
            }
        }
        if (mode == "snooze") {
            Text("Переносим ваше напоминание и повтор запроса. Общий срок, чужие планы и решение не меняются.")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // The index selects the matching icon. "Другое" continues the sequence as index 4.
                listOf("15 мин" to "15m", "1 час" to "1h", "3 часа" to "3h", "Завтра" to "tomorrow").forEachIndexed { index, (label, preset) ->
                    val icon = listOf(R.drawable.ic_reminder_15m, R.drawable.ic_reminder_1h, R.drawable.ic_reminder_3h, R.drawable.ic_reminder_tomorrow)[index]
                    // "Завтра" stays disabled until the personal morning is loaded.
                    ReminderAction(label, icon, ElmevioColors.warning, planningAllowed && !isLocked && (preset != "tomorrow" || runtime.morning != null), Modifier.weight(1f), index, true) {
                        command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.snooze(item, preset, draftKey) }
                    }
                }
                ReminderAction("Другое", R.drawable.ic_reminder_other, ElmevioColors.warning, planningAllowed && !isLocked, Modifier.weight(1f), 4, true) {
                    // Re-checked on click because the enabled flag may be stale. It stores this
                    // draft key together with nowMillis as the custom snooze target.
                    if (activeGeneration && !isLocked) {
                        freshMessage.value = null
                        customSnoozeTarget.value = draftKey to nowMillis
                    }
                }
            }
            if (runtime.morning == null) Text("Для «Завтра» сначала загрузите личное Утро")
            TextButton({ edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "panel") } }) { Icon(painterResource(R.drawable.ic_reminder_bell), null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("К действиям") }
        } else if (mode == "edit") {
            // With no draft text yet, the current item text is used.
            val draftText = tab.text ?: item.text
            // The counter uses TaskTextLimits.count rather than String length. Its 500 limit
            // matches the one that enables saving.
            OutlinedTextField(draftText, { value -> edit(isOpen, item, mode, focusRequest, panel) { it.copy(text = value) } }, Modifier.fillMaxWidth(), readOnly = isLocked, label = { Text("Текст") }, supportingText = { Text("${TaskTextLimits.count(draftText)}/500") }, minLines = 2)
            if (!item.canEditText) Text("Редактирование недоступно по текущим правам. Черновик оставлен для копирования.")
            // The warning appears only when unlocked and the draft was started against a different
            // task version. Adopting the current version hides it.
            if (!isLocked && tab.editingVersion != null && tab.editingVersion != item.taskVersion) {
                Text("Задача изменилась. Сверьте текст выше со своим черновиком перед повтором.")
                TextButton({ edit(isOpen, item, mode, focusRequest, panel) { it.copy(editingVersion = item.taskVersion) } }) { Text("Повторить с текущей версии") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "panel") } }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text("Отмена") }
                // Saving needs edit rights, non-blank text and a count of at most 500.
                Button(onClick = { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.editText(item, tab, draftKey) } }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !isLocked && item.canEditText && draftText.isNotBlank() && TaskTextLimits.count(draftText) <= 500) { Text("Сохранить") }
            }
        } else if (mode == "submit" && item.tracking) {
            // Only tracked items ask for actual time. Untracked submits fall through to the plain
            // confirm branch below.
            Text("Фактическое время")
            OutlinedTextField(snooze, { value -> edit(isOpen, item, mode, focusRequest, panel) { it.copy(days = value) } }, label = { Text("Дни") })
            OutlinedTextField(minutes, { value -> edit(isOpen, item, mode, focusRequest, panel) { it.copy(minutes = value) } }, label = { Text("Минуты") })
            // Days must parse as 0..1,000,000 and minutes as 0..100,000,000. Empty, non-numeric or
            // negative input keeps the button disabled.
            Button(onClick = { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.submit(item, snooze, minutes, draftKey) } }, enabled = !isLocked && item.canComplete && (snooze.toLongOrNull() in 0L..1_000_000L) && (minutes.toLongOrNull() in 0L..100_000_000L)) { Text("Завершить задачу") }
            TextButton(onClick = { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "panel") } }) { Text("К действиям") }
        } else if (mode in setOf("approve", "reject", "accept", "return", "submit")) {
            val label = when (mode) {
                "accept" -> "Принять"
                "reject" -> if (item.kind == "membership") "Отклонить" else "Отказать"
                "return" -> "Вернуть"
                "approve" -> if (item.kind == "membership") "Одобрить" else "Согласовать"
                else -> "Выполнено"
            }
            // Submitting still requires canComplete; the other confirm actions do not.
            Button(onClick = { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.respond(item, mode, draftKey) } }, enabled = !isLocked && (mode != "submit" || item.canComplete)) { Text(label) }
            TextButton({ edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "panel") } }) { Text("К действиям") }
        } else {
            // Rejections and membership approval first open a confirm step. Authorization
            // approval, acceptance and return act at once. "Отклонить" is always added.
            val actions = buildList {
                if (planningAllowed) add(ReminderButton("Отложить", R.drawable.ic_reminder_bell, ElmevioColors.warning) { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "snooze") } })
                if (item.kind == "acceptance") {
                    add(ReminderButton("Принять", R.drawable.ic_reminder_done, ElmevioColors.success) { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.accept(item, draftKey) } })
                    add(ReminderButton("Вернуть", R.drawable.ic_reminder_return, ElmevioColors.accent) { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.returnExecution(item, draftKey) } })
                }
                if (item.kind == "authorization") {
                    add(ReminderButton("Согласовать", R.drawable.ic_reminder_done, ElmevioColors.success) { command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.approve(item, draftKey) } })
                    add(ReminderButton("Отказать", R.drawable.ic_reminder_dismiss, ElmevioColors.error) { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "reject") } })
                }
                if (item.kind == "membership") {
                    add(ReminderButton("Одобрить", R.drawable.ic_reminder_done, ElmevioColors.success) { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "approve") } })
                    add(ReminderButton("Отказать", R.drawable.ic_reminder_dismiss, ElmevioColors.error) { edit(isOpen, item, mode, focusRequest, panel) { it.copy(mode = "reject") } })
                }
                if (item.kind == "personal" && item.canComplete) add(ReminderButton("Выполнено", R.drawable.ic_reminder_done, ElmevioColors.success) {
                    command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.complete(item, draftKey) }
                })
                add(ReminderButton("Отклонить", R.drawable.ic_reminder_dismiss, ElmevioColors.error) {
                    command(isOpen, item, mode, focusRequest, saveBusy, freshMessage, lastCommand, scope) { runtime.dismiss(item, draftKey) }
                })
            }
            ReminderButtonRow(actions, !isLocked)
        }
        // Shown when any attempt is in the "unknown" phase, not just one for this item.
        if (snapshot.value.attempts.any { it.phase == "unknown" }) TextButton(runtime::retry) { Text("Повторить при сетевой готовности") }
    }
}
