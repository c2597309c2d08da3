/*
 * Lets the main planning-panel body run as a (Composer, Int) -> Unit restart function. The texts,
 * callbacks, the enabled, expanded, showHelp and locked flags, the planning times, the selected
 * index and three flag masks are stored when the holder is built. Each invoke forwards them
 * unchanged with the caller's composer and changed mask to taskPlanningPanelContent.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.PlanningTimes

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskPlanningPanelRestart(
    val title: String,
    val subtitle: String,
    val helpText: String,
    val onOpenHelp: () -> Unit,
    val onAccessSelect: (String) -> Unit,
    val onPanelAction: (String, Int) -> Unit,
    val onUnavailableSelect: (String) -> Unit,
    val enabled: Boolean,
    val onDismiss: () -> Unit,
    val expanded: Boolean,
    val onAccessChange: (String) -> Unit,
    val onMove: (String, Int) -> Unit,
    val showHelp: Boolean,
    val locked: Boolean,
    val planningTimes: PlanningTimes,
    val selectedIndex: Int?,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * These captures are identical to TaskPlanningPanelAltRestart but are routed to
     * taskPlanningPanelContent. changedFlags, changedFlags1 and defaultFlags are fixed when the
     * lambda is built and are not recomputed for each call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The order must match taskPlanningPanelContent parameter for parameter. The four Booleans
        // enabled, expanded, showHelp and locked, and the same-typed callback groups, would still
        // compile if swapped. The result would be a panel with wrong state or wrong handlers.
        taskPlanningPanelContent(title, subtitle, helpText, onOpenHelp, onAccessSelect, onPanelAction, onUnavailableSelect, enabled, onDismiss, expanded, onAccessChange, onMove, showHelp, locked, planningTimes, selectedIndex, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
