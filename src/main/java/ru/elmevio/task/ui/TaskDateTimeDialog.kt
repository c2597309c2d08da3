/*
 * Shows either a notice or one of two picker dialogs, chosen by the step held in a remembered
 * TaskDateInputState. Confirming the date picker passes the date to chooseDate, makes the result
 * the new state and reports its local value through onValueChanged. Confirming the time picker
 * sets the hour and minute and hands the result to onSave. dismissEnabled gates both dismissal and
 * the onDismiss call, and isEnabled gates the confirm buttons.
 */
package ru.elmevio.task.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.elmevio.task.model.PlanningTimes

/**
 * Picks a local date-time in two steps (date, then time) and hands it on as ISO local text
 * ("2026-12-16T09:00"). [onClear] adds a "Без срока" button to the date step.
 */
@Composable
fun TaskDateTimeDialog(
    title: String,
    initial: String?,
    zone: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    extraContent: @Composable () -> Unit = {},
    isEnabled: Boolean = true,
    onClear: (() -> Unit)? = null,
    clearEnabled: Boolean = true,
    onValueChanged: (String) -> Unit = {},
    footerContent: @Composable () -> Unit = {},
    dismissEnabled: Boolean = true,
    personalPlanningSelected: Boolean = false,
    planningTimes: PlanningTimes? = null,
) {
    // Keyed on initial and zone, so a change to either rebuilds the start state. A null result
    // leads to the notice instead of the pickers.
    val start = remember(initial, zone) { TaskDateInputState.initial(initial, zone) }
    if (start == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss, content = TaskCardControlsSlots.timeZoneMissingCloseButton) },
            text = TaskCardControlsSlots.timeZoneMissingText,
        )
        // Returning here skips both pickers, and the notice stays until initial or zone changes.
        return
    }
    // Keyed on start, so picks survive recomposition but are dropped whenever start is rebuilt.
    var input by remember(start) { mutableStateOf(start) }
    if (input.step == TaskDateInputStep.DATE) {
        // onClear is passed as onCancel, and that button is enabled only when both clearEnabled
        // and isEnabled hold.
        ElmevioDatePickerDialog(
            title = title,
            initial = input.local.toLocalDate(),
            onDismiss = { if (dismissEnabled) onDismiss() },
            onSelect = { date ->
                input = if (personalPlanningSelected && planningTimes != null) {
                    // If the planning-aware chooseDate throws, runCatching drops the failure and
                    // the plain chooseDate result is used instead.
                    runCatching { input.chooseDate(date, planningTimes, zone) }.getOrElse { input.chooseDate(date) }
                } else {
                    input.chooseDate(date)
                }
                onValueChanged(input.local.toString())
            },
            confirmText = "Далее",
            confirmEnabled = isEnabled,
            dismissable = dismissEnabled,
            onCancel = onClear,
            cancelEnabled = clearEnabled && isEnabled,
            extraContent = extraContent,
        )
    } else {
        // onSelectionChanged previews the stored date joined with the time being picked, without
        // changing input. onExtraButton keeps that time and switches back to the date step.
        ElmevioTimePickerDialog(
            title = title,
            initial = input.local.toLocalTime(),
            onDismiss = { if (dismissEnabled) onDismiss() },
            onSelect = { time ->
                input = input.chooseTime(time.hour, time.minute)
                onSave(input.local.toString())
            },
            confirmEnabled = isEnabled,
            dismissable = dismissEnabled,
            onSelectionChanged = { time -> onValueChanged(input.local.toLocalDate().atTime(time).toString()) },
            extraButtonText = "Изменить дату",
            onExtraButton = { time -> input = input.chooseTime(time.hour, time.minute).copy(step = TaskDateInputStep.DATE) },
            extraContent = footerContent,
        )
    }
}
