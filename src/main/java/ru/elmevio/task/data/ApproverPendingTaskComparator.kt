package ru.elmevio.task.data

import java.util.Comparator

import ru.elmevio.task.model.Task

class ApproverPendingTaskComparator : Comparator<Task> {
    // Descending by submission time, falling back to creation time.
    override fun compare(left: Task, right: Task): Int {
        // Right side first makes the order descending; a null submission time falls back to
        // createdAt. Ties return 0, so a stable sort keeps their input order.
        return compareValues(
            right.submittedForAcceptanceAt ?: right.createdAt,
            left.submittedForAcceptanceAt ?: left.createdAt,
        )
    }
}
