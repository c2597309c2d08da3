/*
 * Holds the Compose-observable visibility of a task card's discussion and history panels, the open
 * child editor, and the message draft. Showing either discussion or history hides the other.
 * Sending saves the draft text and its edit generation. A confirmation clears the draft only if it
 * matches the command and task and the text has not been edited since.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ru.elmevio.task.model.TaskActionRights
import ru.elmevio.task.model.TaskTextLimits

class TaskDetailPanels(
    private val taskId: String,
) {
    var discussionVisible by mutableStateOf(false)
        private set
    var historyVisible by mutableStateOf(false)
        private set
    var child by mutableStateOf<TaskDetailChild?>(null)
        private set
    // Bumped on every draft edit so a late confirmation does not clear newer text.
    private var draftGeneration = 0L
    private var messageText by mutableStateOf("")
    var messageDraft: String
        get() = messageText
        set(value) {
            draftGeneration++
            messageText = value
        }
    private var submitted: MessageSubmission? = null

    fun toggleDiscussion() {
        discussionVisible = !discussionVisible
        if (discussionVisible) historyVisible = false
    }

    fun toggleHistory() {
        historyVisible = !historyVisible
        if (historyVisible) discussionVisible = false
    }

    fun open(child: TaskDetailChild) { this.child = child }
    fun closeChild() { child = null }

    /**
     * Opens the privacy editor only when the policy allows it and no other child is open, and
     * returns whether it opened.
     */
    fun openAccessEditor(rights: TaskActionRights?, blocked: Boolean): Boolean =
        if (TaskCardUiPolicy.canEditAccess(rights, blocked) && child == null) {
            open(TaskDetailChild.PRIVACY)
            true
        } else false

    fun canSendMessage(canWrite: Boolean, busy: Boolean, pending: Boolean): Boolean =
        canWrite && !busy && !pending && TaskTextLimits.nonBlankWithin(messageDraft, TaskTextLimits.MESSAGE)

    fun sendMessage(startCommand: (String, String) -> String?) {
        val generation = draftGeneration
        val body = messageDraft
        // The generation and text are captured before startCommand runs. A null command id means
        // nothing was started, so no submission is tracked.
        val commandId = startCommand(taskId, body.trim()) ?: return
        submitted = MessageSubmission(commandId, generation, body)
    }

    fun receiveMessageSuccess(commandId: String?, confirmedTaskId: String?) {
        val current = submitted ?: return
        // Confirmations for another command or task are ignored and keep the pending submission.
        if (commandId != current.commandId || confirmedTaskId != taskId) return
        submitted = null
        // The draft is cleared only if it is untouched since sending; any edit or different text
        // keeps it.
        if (draftGeneration == current.generation && messageDraft == current.snapshot) messageDraft = ""
    }

    private class MessageSubmission(val commandId: String, val generation: Long, val snapshot: String)
}
