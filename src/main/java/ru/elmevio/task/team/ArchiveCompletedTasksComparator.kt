/*
 * Orders tasks by ascending id alone, ignoring every other field.
 */
package ru.elmevio.task.team

import ru.elmevio.task.model.Task

private class ArchiveCompletedTasksComparator : Comparator<Task> {
    override fun compare(
        a: Task,
        b: Task,
    ): Int = compareValues(a.id, b.id)
}
