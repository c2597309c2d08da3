package ru.elmevio.task.viewmodel

import ru.elmevio.task.model.Task

// Newest first: by submission for acceptance, falling back to creation date.
class PendingAcceptanceTaskComparator : Comparator<Task> {
    /**
     * Arguments are swapped, so larger timestamps sort first and equal keys compare as 0.
     */
    override fun compare(
        o1: Task,
        o2: Task,
    ) = compareValuesBy(
        o2,
        o1,
    ) { task -> task.submittedForAcceptanceAt ?: task.createdAt }
}
