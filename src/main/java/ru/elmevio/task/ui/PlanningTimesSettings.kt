/*
 * Renders a settings section where the user edits three planning times of day and a privacy flag
 * on a draft held in a PlanningTimesEditor. The composable keeps no copy of the draft: each edit
 * is built as a copy of state.draft and handed to actions.edit, so new values appear only when the
 * caller supplies updated state. Local UI state covers only which picker is open and whether the
 * discard confirmation is shown. Save and reload go through actions, and their buttons are enabled
 * from the state's busy, dirty, pending and saved fields.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import ru.elmevio.task.R
import ru.elmevio.task.model.PlanningTimesEditor
import ru.elmevio.task.model.planningTimeLabel

@Composable
fun PlanningTimesSettings(
    state: PlanningTimesEditor,
    actions: PlanningTimesActions
) {
    // Null means no time picker is open; otherwise it holds 0, 1 or 2, indexing both labels and
    // values.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    var showDiscard by remember { mutableStateOf(false) }
    val labels = listOf(
        stringResource(R.string.planning_morning),
        stringResource(R.string.planning_day),
        stringResource(R.string.planning_evening)
    )
    // Must stay in the same order as labels and as the when branches below, because one index
    // selects from all three.
    val values = listOf(
        state.draft.morningMinutes,
        state.draft.dayMinutes,
        state.draft.eveningMinutes
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            stringResource(R.string.planning_times_title),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            stringResource(R.string.planning_times_scope),
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Новые поручения другим — приватные", modifier = Modifier.weight(1f))
            // Toggling sends a full draft copy with only delegatedPrivate changed; when canEdit is
            // false the switch is disabled.
            Switch(
                checked = state.draft.delegatedPrivate,
                enabled = state.canEdit,
                onCheckedChange = { actions.edit(state.draft.copy(delegatedPrivate = it)) }
            )
        }
        Text(
            "Задача себе по умолчанию приватная. Явный выбор в черновике сохраняется.",
            style = MaterialTheme.typography.bodySmall
        )
        labels.forEachIndexed { index, label ->
            OutlinedButton(
                onClick = { selectedIndex = index },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canEdit,
                shape = appInputShape
            ) { Text("$label: ${planningTimeLabel(values[index])}") }
        }
        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Saving needs a loaded saved value and no running operation, plus either unsaved edits or
        // a pending save, e.g. busy=false, saved present, dirty=false, pending set gives an
        // enabled button.
        Button(
            onClick = actions.save,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && state.saved != null && (state.dirty || state.pending != null)
        ) {
            Text(
                stringResource(
                    if (state.pending != null) R.string.planning_times_retry
                    else R.string.planning_times_save
                )
            )
        }
        // Reloading with unsaved edits opens the confirmation first; without edits it reloads at
        // once, and it is disabled while busy or while a save is pending.
        TextButton(
            onClick = {
                if (state.dirty) showDiscard = true else actions.reload()
            },
            enabled = !state.busy && state.pending == null
        ) { Text(stringResource(R.string.planning_times_reload)) }
    }
    selectedIndex?.let { index ->
        key(index) {
            ElmevioTimePickerDialog(
                title = labels[index],
                initial = LocalTime.of(values[index] / 60, values[index] % 60),
                minuteStep = 1,
                confirmText = "Выбрать",
                confirmEnabled = state.canEdit,
                onDismiss = { selectedIndex = null },
                onSelect = { time ->
                    if (state.canEdit) {
                        // Converts back to minutes since midnight, e.g. 9:05 gives 545.
                        val minutes = time.hour * 60 + time.minute
                        // Any index other than 0 or 1 updates eveningMinutes.
                        val draft = when (index) {
                            0 -> state.draft.copy(morningMinutes = minutes)
                            1 -> state.draft.copy(dayMinutes = minutes)
                            else -> state.draft.copy(eveningMinutes = minutes)
                        }
                        actions.edit(draft)
                        selectedIndex = null
                    }
                }
            )
        }
    }
    // Confirming closes the dialog and reloads, dropping local edits; dismissing only closes it.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            text = { Text("Локальные изменения планировочных времён будут отменены.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscard = false
                        actions.reload()
                    }
                ) { Text("Сбросить") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }) { Text("Остаться") }
            }
        )
    }
}
