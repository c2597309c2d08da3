/*
 * Bundles callbacks to edit planning times, save them and reload them.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.PlanningTimes

data class PlanningTimesActions(
    val edit: (PlanningTimes) -> Unit,
    val save: () -> Unit,
    val reload: () -> Unit,
)
