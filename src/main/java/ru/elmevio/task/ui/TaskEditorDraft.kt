/*
 * Holds an editable copy of a task's text, access mode and due time next to the values it was
 * loaded with, and derives change, validity and confirmation flags by comparing the two. Create it
 * with from, copy it with new values as the user edits, then call payload for the JSON body of a
 * save.
 */
package ru.elmevio.task.ui

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskTextLimits

internal data class TaskEditorDraft(
    val taskId: String,
    val expectedVersion: Long,
    val originalText: String,
    val originalMode: TaskAccessMode,
    val originalDue: String?,
    val text: String,
    val mode: TaskAccessMode,
    val due: String?,
    val confirmedMode: TaskAccessMode? = null) {
    /**
     * True when leaving PERSONAL for any other mode, or going from PRIVATE to WORK; a move away
     * from WORK is never a widening.
     */
    val expandsAccess: Boolean
        get() = mode != originalMode &&
            (originalMode == TaskAccessMode.PERSONAL ||
                originalMode == TaskAccessMode.PRIVATE && mode == TaskAccessMode.WORK)

    /**
     * Confirming one widened mode and then picking another makes this true again, because
     * confirmedMode no longer matches.
     */
    val needsConfirmation: Boolean
        get() = expandsAccess && confirmedMode != mode

    /**
     * Both texts are trimmed before comparing, so leading or trailing spaces alone do not mark it
     * changed.
     */
    val changed: Boolean
        get() = text.trim() != originalText.trim() || mode != originalMode || due != originalDue

    /**
     * The raw text must be non-blank, and both it and its expanded form must fit the TASK limit.
     */
    val valid: Boolean
        get() = TaskTextLimits.nonBlankWithin(text, TaskTextLimits.TASK) &&
            TaskTextLimits.within(
                TaskContentPolicy.expandedText(text),
                TaskTextLimits.TASK)

    fun payload(): JsonObject = buildJsonObject {
        put("text", TaskContentPolicy.expandedText(text))
        put("mode", mode.value)
        if (due == null) put("dueLocal", JsonNull) else put("dueLocal", due)
        // True only if the draft widens access and the confirmed mode is the current mode.
        put("confirmAccess", expandsAccess && confirmedMode == mode)
    }

    companion object {
        fun from(task: Task): TaskEditorDraft {
            // Hidden tasks open as PRIVATE and all others as WORK, so a fresh draft never starts
            // as PERSONAL and is not changed.
            val mode = if (task.isHidden) TaskAccessMode.PRIVATE else TaskAccessMode.WORK
            return TaskEditorDraft(
                task.id, task.version, task.text, mode, task.dueLocal,
                task.text, mode, task.dueLocal)
        }
    }
}
