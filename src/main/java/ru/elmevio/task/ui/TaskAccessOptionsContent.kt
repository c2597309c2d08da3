/*
 * Carries the values of a task card's access summary section and draws it through
 * taskAccessSummaryContent when Compose invokes it with a composer and a changed mask. The summary
 * is one clickable column, so onClick covers the whole block and fires only while enabled is true.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import ru.elmevio.task.model.TaskAccessMode

// Values captured by a composable lambda of the task card; invoke forwards them to its body in TaskCardControls.kt.
class TaskAccessOptionsContent(
    val label: String,
    val options: List<TaskAccessMode>,
    val allowPersonalExternalMiss: Boolean,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val chipColor: Color?,
    val chipSize: TextUnit,
    val sectionLabel: TextStyle,
    val items: List<String>,
    val hintStyle: TextStyle,
) : Function2<Composer, Int, Unit> {
    /**
     * Nothing is checked or transformed here; a null chipColor is turned into Color.Unspecified
     * inside the body.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // This is a positional call: label through hintStyle go in declared order, then composer
        // and changed. A new captured value means updating the constructor, this call and the body
        // together.
        taskAccessSummaryContent(label, options, allowPersonalExternalMiss, onClick, enabled, chipColor, chipSize, sectionLabel, items, hintStyle, composer, changed)
    }
}
