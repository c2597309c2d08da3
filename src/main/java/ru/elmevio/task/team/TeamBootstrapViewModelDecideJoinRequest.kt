/*
 * Approves or rejects a join request, then refreshes with a matching Russian confirmation message.
 * A failure in either the repository call or the refresh goes to the shared failure handler.
 */
package ru.elmevio.task.team

suspend fun TeamBootstrapViewModel.decideJoinRequestAndRefresh(
    approve: Boolean,
    requestId: String,
) {
    runCatching {
        if (approve) {
            repository.approveJoinRequest(requestId)
        } else {
            repository.rejectJoinRequest(requestId)
        }
        val message = if (approve) "Заявка одобрена." else "Заявка отклонена."
        // Reached only if the repository call did not throw, so a failed decision never shows a
        // success message.
        refreshAfterAction(message)
    }.onFailure { throwable ->
        handleTeamActionFailure("Join request decision", throwable)
    }
}
