/*
 * Carries the values of one access chip in a flow row, and when Compose calls it with a
 * FlowRowScope receiver, a composer and a changed mask, draws that chip through
 * taskAccessChipContent. All values are fixed at construction, so every call draws the same chip
 * state, and a new label, selection or enabled flag needs a new instance.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import ru.elmevio.task.model.TaskAccessMode

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskAccessChipContent(
    val index: Int,
    val chipLabel: String,
    val chipColor: Color?,
    val chipSize: TextUnit,
    val chipStyle: TextStyle,
    val accessOptions: List<TaskAccessMode>,
    val availableIds: List<String>,
    val enabled: Boolean,
    val onAccessCreatorChip: () -> Unit,
    val selected: Boolean,
    val activeSectionStyle: TextStyle,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * The FlowRowScope receiver arrives per call and is passed after all eleven captured values,
     * before composer and changed. Reordering either list breaks the positional match with
     * taskAccessChipContent.
     */
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // selected picks both the chip's checked look and whether activeSectionStyle or chipStyle
        // styles its label.
        taskAccessChipContent(index, chipLabel, chipColor, chipSize, chipStyle, accessOptions, availableIds, enabled, onAccessCreatorChip, selected, activeSectionStyle, scope, composer, changed)
    }
}
