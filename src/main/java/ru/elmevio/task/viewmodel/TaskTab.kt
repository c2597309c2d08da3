/*
 * Lists the two task tabs, active first and completed second.
 */
package ru.elmevio.task.viewmodel

enum class TaskTab {
    ACTIVE,
    COMPLETED,
}
