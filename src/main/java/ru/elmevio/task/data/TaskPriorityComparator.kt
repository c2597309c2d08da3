/*
 * Orders tasks by the declaration position of the TaskPriority that TaskPriority.fromValue maps
 * each raw priority to.
 */
package ru.elmevio.task.data

import java.util.Comparator

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority

class TaskPriorityComparator : Comparator<Task> {
    override fun compare(left: Task, right: Task): Int {
        // The order comes from ordinals, not raw values.
        val leftPriority = TaskPriority.fromValue(left.priority).ordinal
        val rightPriority = TaskPriority.fromValue(right.priority).ordinal
        return compareValues(leftPriority, rightPriority)
    }
}
