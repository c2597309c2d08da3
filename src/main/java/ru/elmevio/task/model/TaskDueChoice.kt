/*
 * Enumerates four due-date choices for a task, including none.
 */
package ru.elmevio.task.model

enum class TaskDueChoice { TODAY, TOMORROW, DATE, NONE }
