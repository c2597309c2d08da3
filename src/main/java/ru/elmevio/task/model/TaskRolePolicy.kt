/*
 * Checks task role choices and returns a user-facing error message, or null when the assignee and
 * reviewers fit together. An assignee who is also a reviewer is reported by the first branch
 * before the author check runs.
 */
package ru.elmevio.task.model

object TaskRolePolicy {
    const val OVERLAP_MESSAGE = "Согласующий не может быть исполнителем."

    fun assigneeError(assignee: String?, reviewers: List<String>, author: String? = null): String? = when {
        assignee != null && assignee in reviewers -> OVERLAP_MESSAGE
        // The author may pick themselves as assignee only while the reviewer list is empty.
        assignee != null && assignee == author && reviewers.isNotEmpty() ->
            "У задачи себе нет согласующих. Сначала уберите согласующих, затем выберите себя исполнителем."
        else -> null
    }

    fun reviewersError(assignee: String?, reviewers: List<String>): String? =
        if (assignee != null && assignee in reviewers) OVERLAP_MESSAGE else null
}
