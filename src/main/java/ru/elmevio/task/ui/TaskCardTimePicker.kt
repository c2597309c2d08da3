/*
 * Shows a task time picker as a modal bottom sheet, with quick actions (15 minutes, 1 hour, 3
 * hours, the next quick time of day) and a Date action that swaps the sheet for a full date-time
 * dialog. Quick actions go through choose, which checks the ISO local date-time with
 * TaskPlanningPolicy.dateInputError and calls onSave only when no error comes back; otherwise the
 * error is shown in the sheet. pending follows the dialog's latest selection and is copied into
 * custom when the dialog opens. The parent can close either view by setting closeRequested, while
 * user-driven closing is blocked whenever closeEnabled is false.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import ru.elmevio.task.R
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.TaskPlanningPolicy
import ru.elmevio.task.ui.theme.ElmevioColors

@Composable
fun TaskCardTimePicker(title: String,value: String?,zone: String,times: PlanningTimes?,onDismiss: () -> Unit,onSave: (String) -> Unit,onClear: () -> Unit,isEnabled: Boolean,closeEnabled: Boolean,onSelectionChanged: (String) -> Unit,showClear: Boolean=true,closeRequested: Boolean=false,extraContent: @Composable () -> Unit={},footerContent: @Composable () -> Unit={}){
    var dateDialogOpen by remember { mutableStateOf(false) }
    // pending is reset to value whenever value or zone changes; custom is not keyed, so it only
    // changes when the Date action copies pending into it.
    var pending by remember(value, zone) { mutableStateOf(value) }
    var custom by remember { mutableStateOf(value) }
    var error by remember { mutableStateOf<String?>(null) }
    // The sheet's confirmValueChange lambda is captured once with the sheet state, so it reads
    // closeEnabled through this updated state to see the current flag, not the first one.
    val latestCloseEnabled by rememberUpdatedState(closeEnabled)
    var clockTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks on each minute boundary so the quick time label is recomputed
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps until the next whole epoch minute, e.g. 45 300 ms past a minute gives a delay
            // of 14 700 ms.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            clockTick = System.currentTimeMillis()
        }
    }
    // Recomputed when times, zone or the tick change; null when times is missing or
    // nextTaskQuickTime throws, which disables the time-of-day action and shows the fallback
    // label.
    val today = remember(times,zone,clockTick) { times?.let { runCatching { nextTaskQuickTime(it,zone) }.getOrNull() } }
    // Clicks are ignored while disabled; a throwing provider sets the generic message, and a
    // successful check clears any earlier error.
    fun choose(valueProvider: () -> String) {
        if (!isEnabled) return
        runCatching(valueProvider).onSuccess { isoValue ->
            val moment = LocalDateTime.parse(isoValue)
            error = TaskPlanningPolicy.dateInputError(moment, zone)
            if (error == null) onSave(isoValue)
        }.onFailure { error = "Часовая зона или личные времена недоступны. Обновите данные." }
    }
    if (dateDialogOpen) {
        // In dialog mode a close request dismisses at once; the effect restarts on each change of
        // the flag and does nothing for false.
        LaunchedEffect(closeRequested) { if (closeRequested) onDismiss() }
        // Dismissing the dialog only returns to the sheet, and only while closeEnabled; its
        // selections update pending and go to onSelectionChanged, while its save goes to onSave
        // without passing through choose.
        TaskDateTimeDialog(title, custom, zone, { if (closeEnabled) dateDialogOpen = false }, onSave, extraContent, isEnabled=isEnabled, onClear=onClear.takeIf{showClear}, clearEnabled=true, onValueChanged={ value -> pending = value; onSelectionChanged(value) }, footerContent=footerContent, dismissEnabled=closeEnabled, personalPlanningSelected=true, planningTimes=times)
    } else {
        // Refusing the Hidden target while closing is disabled stops drags and outside taps from
        // hiding the sheet.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded=true, confirmValueChange={ it != SheetValue.Hidden || latestCloseEnabled })
        // The sheet is hidden with its animation before the parent is told to dismiss.
        LaunchedEffect(closeRequested) { if (closeRequested) { sheetState.hide(); onDismiss() } }
        val shape = RoundedCornerShape(topStart=20.dp, topEnd=20.dp)
        ModalBottomSheet(onDismissRequest={ if (closeEnabled) onDismiss() }, sheetState=sheetState, shape=shape, dragHandle=null) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).imePadding(), verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment= Alignment.Start) {
                Text(title,style=MaterialTheme.typography.labelMedium,color=ElmevioColors.secondary)
                Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(2.dp),verticalAlignment=Alignment.Top) {
                    listOf(Triple(15L, "15 мин", R.drawable.ic_reminder_15m), Triple(60L, "1 час", R.drawable.ic_reminder_1h), Triple(180L, "3 часа", R.drawable.ic_reminder_3h)).forEach { (minutes, label, icon) -> TaskRoundAction(label, icon, ElmevioColors.warning, isEnabled, Modifier.weight(1f), onClick={ choose { taskQuickInterval(minutes, zone) } }) }
                    // requireNotNull runs only when the action is enabled, which needs today and
                    // so times to be non-null; the time is computed again at click.
                    TaskRoundAction(today?.label ?: "Время дня", R.drawable.ic_reminder_tomorrow, ElmevioColors.warning, isEnabled && today!=null, Modifier.weight(1f), onClick={ choose { nextTaskQuickTime(requireNotNull(times), zone).local.toString() } })
                    TaskRoundAction("Дата", R.drawable.ic_task_calendar, ElmevioColors.warning, isEnabled, Modifier.weight(1f), onClick={ custom=pending; dateDialogOpen=true })
                }
                if (times == null) Text("Личные времена ещё не загружены. Обновите данные.")
                error?.let { Text(it,color=ElmevioColors.error) }
                extraContent(); footerContent()
                Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top) {
                    TextButton(onDismiss,enabled=closeEnabled){ Text("Закрыть") }
                    // Clearing depends on isEnabled, not on closeEnabled.
                    if (showClear) TextButton(onClear,enabled=isEnabled) { Text("Сбросить") }
                }
            }
        }
    }
}
