/*
 * Shows Compose dialogs for choosing a date or a time of day, both wrapped in ElmevioTaskTheme and
 * both using a dismissable flag that gates back press, outside click and the cancel button. The
 * date dialog converts between LocalDate and the Material picker's epoch millis at UTC midnight,
 * and reports a date only on confirm. The time dialog keeps two copies of the current time: a
 * LocalTime edited by two TimeWheel columns, and a Material time picker state edited by keyboard
 * input. The toggle copies the value between them, and validate must pass before onSelect is
 * called.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import ru.elmevio.task.ui.theme.ElmevioTaskTheme

@Composable
fun ElmevioDatePickerDialog(
    title: String,
    initial: LocalDate,
    onDismiss: () -> Unit,
    onSelect: (LocalDate) -> Unit,
    confirmText: String = "Выбрать",
    confirmEnabled: Boolean = true,
    dismissable: Boolean = true,
    onCancel: (() -> Unit)? = null,
    cancelEnabled: Boolean = confirmEnabled,
    extraContent: @Composable () -> Unit = {}
) {
    ElmevioTaskTheme {
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        )

        val shape = RoundedCornerShape(20.dp)
        val properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable
        )
        // The dialog properties already block back press and outside clicks, and this guard also
        // stops any other dismiss request from reaching onDismiss while dismissable is false.
        val onDismissRequest = remember(dismissable, onDismiss) {
            { if (dismissable) onDismiss() }
        }

        // Recomputed on every recomposition from the picker state, so the confirm button is
        // enabled only while the caller allows it and isPickerSelectionVisible returns true for
        // the current selection and displayed month.
        val effectiveConfirmEnabled =
            confirmEnabled && isPickerSelectionVisible(
                selectedMillis = state.selectedDateMillis,
                displayedMonthMillis = state.displayedMonthMillis
            )

        // The lambda reads state.selectedDateMillis at click time, so it sees the latest pick even
        // though it is remembered; with no date selected nothing is reported.
        val onConfirm = remember(confirmEnabled, state, onSelect) {
            {
                if (confirmEnabled) {
                    state.selectedDateMillis?.let { millis ->
                        val localDate = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        onSelect(localDate)
                    }
                }
            }
        }

        DatePickerDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                TextButton(onClick = onConfirm, enabled = effectiveConfirmEnabled) {
                    Text(confirmText)
                }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The extra button appears only when onCancel is given, and its click is
                    // ignored while cancelEnabled is false, which defaults to confirmEnabled.
                    if (onCancel != null) {
                        val onCancelClick = remember(cancelEnabled, onCancel) {
                            { if (cancelEnabled) onCancel() }
                        }
                        TextButton(onClick = onCancelClick, enabled = cancelEnabled, content = ElmevioDateTimePickerSlots.noDeadlineLambda)
                    }
                    // Calls onDismiss directly rather than through onDismissRequest, so it relies
                    // on enabled = dismissable to stay inactive.
                    TextButton(onClick = onDismiss, enabled = dismissable, content = ElmevioDateTimePickerSlots.cancelLambda)
                }
            },
            shape = shape,
            properties = properties
        ) {
            DatePicker(
                state = state,
                title = { Text(title, modifier = Modifier.padding(20.dp)) },
                showModeToggle = false
            )
            // Caller content is placed below the calendar inside the dialog body.
            extraContent()
        }
    }
}

@Composable
fun ElmevioTimePickerDialog(
    title: String,
    initial: LocalTime,
    onDismiss: () -> Unit,
    onSelect: (LocalTime) -> Unit,
    minuteStep: Int = 5,
    confirmText: String = "Сохранить",
    confirmEnabled: Boolean = true,
    dismissable: Boolean = true,
    onSelectionChanged: (LocalTime) -> Unit = {},
    validate: (LocalTime) -> String? = { null },
    extraButtonText: String? = null,
    onExtraButton: ((currentTime: LocalTime) -> Unit)? = null,
    extraContent: @Composable () -> Unit = {}
) {
    ElmevioTaskTheme {
        // Keyed on initial, so a new initial time resets the wheel value; the dialog opens in
        // wheel mode because showInput starts false.
        val timeState = remember(initial) { mutableStateOf(initial) }
        val showInput = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }

        val timePickerState = rememberTimePickerState(
            initialHour = initial.hour,
            initialMinute = initial.minute,
            is24Hour = true
        )

        // In input mode the keyboard state wins when it differs from the wheel value, e.g.
        // timeState 10:15 with input showing 10:20 gives 10:20; when they are equal, or in wheel
        // mode, timeState is used.
        val selected = if (showInput.value && (
                timePickerState.hour != timeState.value.hour ||
                        timePickerState.minute != timeState.value.minute)
        ) {
            LocalTime.of(timePickerState.hour, timePickerState.minute)
        } else {
            timeState.value
        }

        // Runs on first composition and again whenever selected changes to a different LocalTime,
        // so equal values do not re-notify.
        LaunchedEffect(selected) { onSelectionChanged(selected) }

        val shape = RoundedCornerShape(20.dp)
        val properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable
        )
        val onDismissRequest = remember(dismissable, onDismiss) {
            { if (dismissable) onDismiss() }
        }

        // Keyed on selected so the lambda confirms the current time; a non-null message from
        // validate is stored and shown at the bottom and blocks onSelect, while null clears any
        // earlier error.
        val onConfirm = remember(confirmEnabled, validate, selected, onSelect, error) {
            {
                if (confirmEnabled) {
                    error.value = validate(selected)
                    if (error.value == null) onSelect(selected)
                }
            }
        }

        // Switching between wheels and keyboard input carries the current time over
        val onToggle = remember(timeState, selected, timePickerState) {
            {
                // Leaving input mode commits the keyboard time into timeState; entering it loads
                // the wheel time into timePickerState so both modes start from the same value.
                if (showInput.value) {
                    timeState.value = selected
                } else {
                    timePickerState.hour = timeState.value.hour
                    timePickerState.minute = timeState.value.minute
                }
                showInput.value = !showInput.value
            }
        }

        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                    Text(confirmText)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss, enabled = dismissable, content = ElmevioDateTimePickerSlots.cancelButtonSecondLambda)
            },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Shown only when both the text and the callback are present; the callback
                    // receives the current selection, and the button is disabled while the dialog
                    // is not dismissable.
                    if (extraButtonText != null && onExtraButton != null) {
                        TextButton(onClick = { onExtraButton(selected) }, enabled = dismissable) {
                            Text(extraButtonText)
                        }
                    }
                    if (showInput.value) {
                        TimeInput(
                            state = timePickerState,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            run {
                                // Picking an hour keeps the minute but rounds it down to the step,
                                // e.g. minute 17 with step 5 becomes 15.
                                val hours = (0..23).toList()
                                TimeWheel(
                                    label = "Часы",
                                    values = hours,
                                    selectedValue = timeState.value.hour,
                                    modifier = Modifier.weight(1f)
                                ) { hour ->
                                    timeState.value =
                                        LocalTime.of(hour, timeState.value.minute / minuteStep * minuteStep)
                                }
                            }
                            run {
                                // Offers multiples of minuteStep plus the current minute, so an
                                // off-step initial minute such as 17 is still listed and
                                // highlighted; distinct drops the duplicate when it is already a
                                // multiple. minuteStep must be positive, because step rejects zero
                                // and negative values.
                                val minutes = (0..59 step minuteStep)
                                    .toList() + timeState.value.minute
                                val minutesUnique = minutes.distinct().sorted()
                                TimeWheel(
                                    label = "Минуты",
                                    values = minutesUnique,
                                    selectedValue = timeState.value.minute,
                                    modifier = Modifier.weight(1f)
                                ) { minute ->
                                    timeState.value =
                                        LocalTime.of(timeState.value.hour, minute / minuteStep * minuteStep)
                                }
                            }
                        }
                    }

                    // The label names the mode the click switches to, not the mode now shown.
                    TextButton(onClick = onToggle) {
                        Text(if (showInput.value) "Выбрать роликами" else "Ввести время")
                    }

                    extraContent()

                    // The message stays visible until the next confirm runs validate again.
                    error.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            shape = shape,
            properties = properties
        )
    }
}

/** One wheel of the time picker: a labelled scrolling column of values; a tap selects one. */
@Composable
fun TimeWheel(
    label: String,
    values: List<Int>,
    selectedValue: Int,
    modifier: Modifier,
    onSelect: (Int) -> Unit,
) {
    // Starts scrolled one row above the selected value so it is not pinned to the top edge, e.g.
    // 15 in 0, 5, …, 55 is index 3, so the first visible index is 2; a missing value gives -1, and
    // that and index 0 are coerced to 0. The state is remembered once, so later selection changes
    // do not scroll the list.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        (values.indexOf(selectedValue) - 1).coerceAtLeast(0),
    )
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // The fixed 144 dp height turns the column into a short scrolling strip instead of listing
        // every value.
        androidx.compose.foundation.lazy.LazyColumn(
            Modifier.fillMaxWidth().height(144.dp),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            items(values.size) { index ->
                val value = values[index]
                val selected = value == selectedValue
                // Values are zero-padded to two digits, e.g. 5 shows as "05"; the selected one
                // gets the larger style and the primary color, and a tap reports the raw integer.
                Text(
                    value.toString().padStart(2, '0'),
                    Modifier.clickable { onSelect(value) }.padding(vertical = 8.dp, horizontal = 16.dp),
                    style = if (selected) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
