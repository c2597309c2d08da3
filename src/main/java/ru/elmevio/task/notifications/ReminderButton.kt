/*
 * Holds the label, icon id, color and click callback for one reminder button.
 */
package ru.elmevio.task.notifications

import androidx.compose.ui.graphics.Color

internal data class ReminderButton(
    val label: String,
    val icon: Int,
    val color: Color,
    val action: () -> Unit
)
