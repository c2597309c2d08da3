/*
 * Keeps one editor draft in Compose state and closes the editor only when the server confirms the
 * latest save and the draft is unchanged since. save records the command id that send returns, and
 * receiveSuccess matches the reported command and task against it.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.mutableStateOf

import kotlinx.serialization.json.JsonObject

internal class TaskEditorSession(initialDraft: TaskEditorDraft) {
    private val currentDraftState = mutableStateOf(initialDraft)
    // Bumped on every edit so a success for an older submission does not close the editor.
    private var generation = 0L
    private var submittedCommandId: String? = null
    private var submittedDraft: TaskEditorDraft? = null
    private var submittedGeneration = -1L

    private var currentDraft: TaskEditorDraft
        get() = currentDraftState.value
        set(value) {
            currentDraftState.value = value
        }

    var draft: TaskEditorDraft
        get() = currentDraft
        set(value) {
            // Data class equality is used, so setting an identical draft does not count as an
            // edit.
            if (value != currentDraft) generation++
            currentDraft = value
        }

    fun save(send: (String, Long, JsonObject) -> String?) {
        val current = draft
        val commandId = send(current.taskId, current.expectedVersion, current.payload())
        // A null id means nothing was sent, and any earlier submission stays tracked.
        if (commandId == null) return
        submittedCommandId = commandId
        submittedDraft = current
        submittedGeneration = generation
    }

    fun receiveSuccess(commandId: String?, taskId: String?, close: () -> Unit) {
        if (submittedCommandId == null || commandId != submittedCommandId || taskId != draft.taskId) return
        submittedCommandId = null
        // The generation check also blocks closing when edits were made and then undone back to
        // the submitted values.
        if (generation == submittedGeneration && draft == submittedDraft) close()
    }
}
