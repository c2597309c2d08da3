/*
 * Two kinds of accent line a task card can show.
 */
package ru.elmevio.task.ui

internal enum class TaskAccentLine {
    PRIORITY,
    PRIVATE,
}
