/*
 * Holds the header and details flags and header line limit for showing a task.
 */
package ru.elmevio.task.ui

internal data class TaskExpansionPresentation(
    val headerVisible: Boolean,
    val detailsVisible: Boolean,
    val detailsSelectable: Boolean,
    val headerMaxLines: Int)
