/*
 * Shows a due-date picker for one task, backed by a TaskDueSession kept per task id. Picker
 * changes go to the session, while save and clear record the final choice and submit it through
 * actions.onSaveDue. A LaunchedEffect hands each confirmed save to the session, which calls
 * onDismiss only for its own command. While saving, or while an earlier write is unresolved,
 * editing and closing are blocked and a retry button re-sends that earlier command.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.elmevio.task.model.Task
import ru.elmevio.task.ui.theme.ElmevioColors

@Composable
fun TaskDueEditor(
    task: Task,
    saving: Boolean,
    actions: TaskModelUiActions,
    onDismiss: () -> Unit
) {
    // Keyed on task.id only, so a newer version of the same task keeps the old expectedVersion and
    // choice; the warning below reports that case.
    val dueSession = remember(task.id) { TaskDueSession(task.id, task.version, task.dueLocal) }
    // Runs again whenever either confirmed value changes; the session itself ignores confirmations
    // for other commands or tasks.
    LaunchedEffect(actions.savedDueCommandId, actions.savedDueTaskId) {
        dueSession.receiveSuccess(actions.savedDueCommandId, actions.savedDueTaskId, onDismiss)
    }
    val rights = task.actionRights
    // Null rights or a null canChangeDue both mean the value cannot be edited.
    val canChangeDue = !saving && !actions.hasPendingWrite && rights?.canChangeDue == true
    TaskCardTimePicker(
        title = "Выполнить до",
        value = dueSession.initial,
        zone = actions.zone,
        times = actions.planningTimes,
        isEnabled = canChangeDue,
        closeEnabled = !saving && !actions.hasPendingWrite,
        onSelectionChanged = dueSession::choose,
        onDismiss = { if (!saving && !actions.hasPendingWrite) onDismiss() },
        onSave = { dueSession.choose(it); dueSession.save(actions.onSaveDue) },
        onClear = { dueSession.choose(null); dueSession.save(actions.onSaveDue) },
    extraContent = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(horizontal = 20.dp)) {
            Text(text = "Выбрано: ${formatTaskLocal(dueSession.chosen)}", style = MaterialTheme.typography.bodySmall)
            actions.writeError?.let { Text(text = it, color = ElmevioColors.error) }
            if (saving) Text(text = "Сохраняем срок…", style = MaterialTheme.typography.bodySmall)
            if (actions.hasPendingWrite) {
                Text(
                    text = "Результат предыдущей записи неизвестен. Повтор проверит прежнюю команду; текущий выбор не заменит её данные.",
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(
                    onClick = actions.onRetryTaskWrite,
                    enabled = !saving
                ) { Text("Повторить предыдущую запись") }
            }
            if (task.version != dueSession.expectedVersion) Text("!!! Задача обновилась. Выбор сохранён в окне. Отмените выбор и откройте срок заново.", color = ElmevioColors.error)
        }
    },
    )
}
