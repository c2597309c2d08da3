/*
 * Lists date groupings for tasks, each with a Russian display title.
 */
package ru.elmevio.task.model

enum class TaskDateSection(val title: String) {
    TODAY("Сегодня"),
    TOMORROW("Завтра"),
    UPCOMING("Предстоящие"),
    UNSCHEDULED("Без срока")
}
