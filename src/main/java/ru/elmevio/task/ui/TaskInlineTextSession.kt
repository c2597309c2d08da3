/*
 * Holds the Compose-observable state of inline editing for one task's text. begin opens a draft
 * from the server text, change edits it, and save or requestClose submits it through a
 * caller-supplied send function, which returns a command id. receive matches the asynchronous
 * write result to that id. A generation counter and a snapshot of the sent text let a result that
 * arrives after further edits keep the newer draft open. retry is only possible after an unknown
 * outcome, and cancel is refused while a submission is in flight or its outcome is unknown.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import ru.elmevio.task.team.TaskTextWriteResult

class TaskInlineTextSession(val taskId: String) {
    var editing by mutableStateOf(false)
        private set
    var input by mutableStateOf(TextFieldValue())
        private set
    val text: String get() = input.text
    var error by mutableStateOf<String?>(null)
        private set
    var submitting by mutableStateOf(false)
        private set
    var unknown by mutableStateOf(false)
        private set
    var closeReady by mutableStateOf(false)
        private set
    var closing by mutableStateOf(false)
    private var original = ""
    private var version = 0L
    // Bumped on every edit so a finished submission can tell whether the draft moved on.
    private var generation = 0L
    private var closeRequested = false
    private var sent: Submission? = null

    /**
     * Shows the locally confirmed text while the server copy lags behind it; for example, local
     * version 5 and server version 4 yield original.
     */
    fun visibleText(serverText: String, serverVersion: Long): String =
        if (version > serverVersion) original else serverText

    fun begin(
        currentText: String,
        currentVersion: Long,
        canEdit: Boolean,
        blocked: Boolean,
    ): Boolean {
        if (editing || closing || closeReady || !canEdit || blocked) return false
        // Server text replaces original only when it is at least as new as the last saved version,
        // so a stale refresh cannot undo a confirmed save.
        if (currentVersion >= version) {
            original = currentText
            version = currentVersion
        }
        input = TextFieldValue(original, TextRange(original.length))
        generation++
        error = null
        closeReady = false
        editing = true
        return true
    }

    fun change(value: String) {
        change(TextFieldValue(value, TextRange(value.length)))
    }

    fun change(value: TextFieldValue) {
        if (!editing) return
        val textChanged = text != value.text
        input = value
        // Cursor-only or selection-only changes keep a pending close request; only a real text
        // change cancels it and advances generation.
        if (!textChanged) return
        generation++
        closeRequested = false
        closeReady = false
    }

    fun requestClose(
        canEdit: Boolean,
        busy: Boolean,
        pending: Boolean,
        send: (String, Long, String) -> String?,
    ): Boolean {
        // A session that is not editing counts as already closable.
        if (!editing) return true
        save(canEdit, busy, pending, send, closeAfterSave = true)
        // This is true right away only when the text was unchanged; after a send, closeReady is
        // set later by receive.
        return closeReady
    }

    fun save(
        canEdit: Boolean,
        busy: Boolean,
        pending: Boolean,
        send: (String, Long, String) -> String?,
        closeAfterSave: Boolean = false,
    ) {
        if (!editing) return
        // While a submission is outstanding, nothing new is sent; a close request is only
        // remembered if the draft has not changed since that send.
        sent?.let {
            if (it.generation == generation && closeAfterSave) closeRequested = true
            return
        }
        // The expanded form is compared as well, because after a save original holds the expanded
        // text.
        val canonicalUnchanged =
            text == original || TaskContentPolicy.expandedText(text) == original
        if (canonicalUnchanged) {
            editing = false
            closeReady = closeAfterSave
            return
        }
        if (!TaskContentPolicy.shouldSubmit(TaskSubmissionSource.SEND_BUTTON, text, false)) {
            error = "Текст не сохранён: введите от 1 до 500 символов. Черновик сохранён в карточке."
            return
        }
        if (!canEdit || busy || pending) {
            error = if (!canEdit) {
                "Редактирование больше недоступно. Черновик оставлен для копирования."
            } else {
                "Сначала дождитесь результата предыдущей операции или повторите её. Черновик не отправлен."
            }
            return
        }
        // A null command id means the write never started, so the draft stays open and nothing is
        // recorded as sent.
        val commandId = send(taskId, version, text) ?: run {
            error = "Сохранение не началось. Черновик оставлен; проверьте сообщение об ошибке и повторите."
            return
        }
        sent = Submission(commandId, text, generation)
        submitting = true
        closeRequested = closeAfterSave
        error = null
    }

    fun receive(result: TaskTextWriteResult?) {
        val pending = sent ?: return
        // Results for another command or another task are ignored.
        if (result == null || result.commandId != pending.id || result.taskId != taskId) return
        submitting = false
        // A missing version means the write was not applied. A retryable failure marks the outcome
        // unknown and keeps sent, so retry can resend it; other failures drop the submission.
        if (result.version == null) {
            unknown = result.retryable
            error = when {
                result.conflict -> {
                    "!!! Данные изменились. Черновик сохранён; обновите исходные данные перед новой записью."
                }
                unknown -> {
                    "Результат неизвестен. Повторите ту же операцию; черновик не потерян."
                }
                else -> "Текст не сохранён. Проверьте ошибку; черновик оставлен для исправления или копирования."
            }
            if (!unknown) {
                sent = null
                closeRequested = false
            }
            return
        }
        sent = null
        unknown = false
        // original becomes the expanded text that was sent, paired with the version the server
        // confirmed.
        original = TaskContentPolicy.expandedText(pending.snapshot)
        version = result.version
        // The editor closes only if nothing changed since the send. For example, if the text was
        // sent at generation 3 and the user typed again (generation 4), the editor stays open with
        // a notice.
        if (pending.generation == generation && pending.snapshot == text) {
            editing = false
            closeReady = closeRequested
            error = null
        } else {
            closeReady = false
            error = "Прежняя отправка сохранена. Новый черновик ещё не отправлен."
        }
        closeRequested = false
    }

    fun retry(retryCommand: () -> Unit) {
        // Allowed only for an unknown outcome whose submission is still kept; submitting is set
        // again so receive can accept the answer.
        if (!unknown || submitting || sent == null) return
        submitting = true
        retryCommand()
    }

    fun cancel(): Boolean {
        if (sent != null || submitting || unknown) return false
        editing = false
        input = TextFieldValue(original)
        error = null
        closeRequested = false
        closeReady = false
        generation++
        return true
    }

    /**
     * id is matched against result.commandId; generation records the draft generation at send
     * time.
     */
    private class Submission(val id: String, val snapshot: String, val generation: Long)
}
