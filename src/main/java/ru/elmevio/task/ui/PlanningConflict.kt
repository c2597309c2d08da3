/*
 * Holds a chosen value, a conflict kind and the callback to continue with.
 */
package ru.elmevio.task.ui

private data class PlanningConflict(val chosen: String, val kind: String, val proceed: () -> Unit)
