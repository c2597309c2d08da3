/*
 * Extends another task comparator with an ascending tie-break on order, used only when previous
 * returns 0.
 */
package ru.elmevio.task.data

import java.util.Comparator

import ru.elmevio.task.model.Task

class TaskOrderThenComparator(
    private val previous: Comparator<Task>,
) : Comparator<Task> {
    override fun compare(left: Task, right: Task): Int {
        val previousResult = previous.compare(left, right)
        if (previousResult != 0) return previousResult
        return compareValues(left.order, right.order)
    }
}
