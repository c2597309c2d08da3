/*
 * Builds the edit dialog for one task field and sends the edited value as a JSON payload to the
 * backend action chosen by taskFieldAction. TaskFieldDialog keeps a TaskFieldSession across
 * recompositions. The session holds the draft payload, the task version at opening and, for the
 * plan, the plan version. send writes a payload into that draft and has the session save it
 * through actions.onSaveField. Results arrive through actions.fieldResult; the session receives
 * them, and the dialog closes once the session reports completion. Privacy, the personal plan and
 * the role lists each take their own branch, and the role branch may stop at an access
 * confirmation before sending.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPlanningPolicy
import ru.elmevio.task.model.TaskRolePolicy
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.team.taskKnownParticipantIds
import ru.elmevio.task.ui.theme.ElmevioColors

/** Maps a field dialog to the backend action that edits that field. */
fun taskFieldAction(kind: TaskDetailChild): String? = when (kind) {
    // Each listed kind returns a fixed action name; for example ASSIGNEE yields set_assignee. Any
    // other kind yields null, which makes TaskFieldDialog render nothing.
    TaskDetailChild.ASSIGNEE -> "set_assignee"
    TaskDetailChild.ACCEPTOR -> "set_acceptor"
    TaskDetailChild.AUTHORIZERS -> "set_authorizers"
    TaskDetailChild.DELEGATE -> "set_authorizer"
    TaskDetailChild.OBSERVERS -> "set_observers"
    TaskDetailChild.PRIVACY -> "set_privacy"
    TaskDetailChild.PLAN -> "set_plan"
    else -> null
}

/** Shows the editor for one task field: a role list, privacy or the personal plan. */
@Composable
fun TaskFieldDialog(
    kind: TaskDetailChild,
    task: Task,
    actor: String,
    members: List<UserProfile>,
    busy: Boolean,
    actions: TaskModelUiActions,
    onDismiss: () -> Unit
) {
    // The task as it was when the dialog opened.
    val initial = remember { task }
    // Remembered once, so the version, empty draft and plan version captured here stay fixed even
    // when the task is recomposed with newer data. The last argument is the current plan version
    // for PLAN (0 when there is no plan) and null for every other kind.
    val session = remember {
        TaskFieldSession(
            actor,
            task.companyId,
            task.id,
            task.version,
            JsonObject(emptyMap()),
            if (kind == TaskDetailChild.PLAN) task.myPlan?.version ?: 0L else null
        )
    }
    // Keyed on the result value, so each new result from actions is handed to the session once.
    // The dialog closes itself only when the session then reports it complete.
    LaunchedEffect(actions.fieldResult) {
        session.receive(actions.fieldResult)
        if (session.complete) onDismiss()
    }
    // Without action rights, or for a kind that has no backend action, the dialog draws nothing at
    // all.
    val rights = task.actionRights ?: return
    val action = taskFieldAction(kind) ?: return
    // Closing is ignored while busy or while the session reports it cannot be dismissed, so the
    // choice held in the session stays on screen until its send result is known.
    fun cancel() {
        if (session.canDismiss && !busy) {
            onDismiss()
        }
    }
    // The payload is stored as the session draft first. The session then supplies task id, version
    // and data to onSaveField together with this dialog's action name, so change has to run before
    // save.
    fun send(payload: JsonObject) {
        session.change(payload)
        session.save { id, version, data -> actions.onSaveField(id, action, version, data) }
    }
    // ACCEPTOR is editable with either the change right or the delegate-acceptance right, and
    // OBSERVERS with either the add or the remove right. The role dialog below narrows which of
    // the two observer operations is offered.
    val canChange = when (kind) {
        TaskDetailChild.ASSIGNEE -> rights.canChangeAssignee
        TaskDetailChild.ACCEPTOR -> rights.canChangeAcceptor || rights.canDelegateAcceptance
        TaskDetailChild.AUTHORIZERS -> rights.canSetAuthorization
        TaskDetailChild.DELEGATE -> rights.canDelegateAuthorization
        TaskDetailChild.OBSERVERS ->
            rights.canAddObserver || rights.canRemoveObserver
        TaskDetailChild.PRIVACY -> rights.canChangeVisibility
        TaskDetailChild.PLAN -> rights.canPlan
        else -> false
    }
    // allowed gates every sending control. It is false while busy, while actions has another
    // pending write or while this session is submitting, even when the right is held.
    val allowed = canChange && !busy && !actions.hasPendingWrite && !session.submitting
    // This footer is shared by all three branches. It shows session and write errors, a saving
    // note, a check button when the session reports an unknown outcome, and a note while the
    // dialog cannot be closed.
    val status: @Composable () -> Unit = {
        session.error?.let { Text(it, color = ElmevioColors.error) }
        actions.writeError?.let { Text(it, color = ElmevioColors.error) }
        if (busy || session.submitting) Text("Сохраняем…")
        if (session.unknown) TextButton(
            { session.retry(actions.onRetryTaskWrite) },
            enabled = !busy && !session.submitting
        ) { Text("Проверить задачу") }
        if (!session.canDismiss) Text("Сначала получите результат отправки. Выбор сохранён в этом окне.")
    }
    if (kind == TaskDetailChild.PRIVACY) {
        // The payload toggles the state at opening. A hidden task gives isPrivate false with
        // confirmAccess true; a public one gives isPrivate true with confirmAccess false. remember
        // keeps it fixed to the initial task.
        val payload = remember {
            buildJsonObject {
                put(
                    "isPrivate",
                    !initial.isHidden
                )
                put(
                    "confirmAccess",
                    initial.isHidden
                )
            }
        }
        // A public task is made private right away, without a confirmation step.
        LaunchedEffect(Unit) {
            // This runs only on first composition, so allowed is read once. If sending was not
            // allowed at that moment, the user has to press the confirm button.
            if (!initial.isHidden && allowed) {
                send(payload)
            }
        }
        AlertDialog(
            onDismissRequest = {
                if (session.canDismiss &&
                    !busy
                ) {
                    onDismiss()
                }
            },
            confirmButton = {
                TextButton({
                    send(payload)
                }, enabled = allowed) { Text(if (initial.isHidden) "Подтвердить раскрытие" else "Сохранить") }
            },
            dismissButton = {
                TextButton({
                    if (session.canDismiss &&
                        !busy
                    ) {
                        onDismiss()
                    }
                }, enabled = session.canDismiss && !busy) { Text("Отмена") }
            },
            title = {
                Text(if (initial.isHidden) "Сделать неприватной?" else "Изменение доступа")
            },
            text = {
                Column {
                    Text(
                        if (initial.isHidden) {
                            "Задача и история станут доступны также пользователям " +
                                "с командными полномочиями. Это не публичный доступ."
                        } else {
                            "Задача будет доступна только участникам. " +
                                "Глаз изменится после подтверждённого обновления."
                        }
                    )
                    status()
                }
            }
        )
        return
    }
    if (kind == TaskDetailChild.PLAN) {
        // The comment starts from the saved plan comment, or is empty when there is no plan.
        var comment by remember { mutableStateOf(initial.myPlan?.comment ?: "") }
        var warning by remember {
            mutableStateOf<JsonObject?>(
                null
            )
        }
        // The session combines the reminder and the current comment into the plan payload; the
        // clear callback passes a null reminder.
        fun planPayload(remind: String?): JsonObject = session.planPayload(remind, comment)
        fun choose(remind: String?) {
            val payload = planPayload(remind)
            // A reminder later than the due date is saved only after a confirmation.
            if (TaskPlanningPolicy.shouldWarnPlan(
                    controlLocal = remind,
                    dueAt = task.dueAt?.toInstant(),
                    zone = actions.zone
                )
            ) {
                warning = payload
            } else {
                send(payload)
            }
        }
        // True only when the dialog may be closed; it is handed to the picker alongside the same
        // check inside its dismiss callback.
        val decided = session.canDismiss && !busy
        // The picker starts from the saved reminder time. Choosing a time goes through choose,
        // clearing calls choose(null), and each intermediate change is written to the session
        // draft without saving. Saving is enabled only while allowed holds and the comment fits
        // TaskTextLimits.COMMENT.
        TaskCardTimePicker(
            "Напомнить",
            initial.myPlan?.controlLocal,
            actions.zone,
            actions.planningTimes,
            {
                if (session.canDismiss && !busy) onDismiss()
            },
            { choose(it) },
            { choose(null) },
            allowed && TaskTextLimits.within(comment, TaskTextLimits.COMMENT),
            decided,
            { session.change(planPayload(it)) },
            extraContent = {
                OutlinedTextField(
                    value = comment,
                    onValueChange = {
                        comment = it
                        // Keep the reminder time already chosen in this dialog, else the saved one.
                        val remind = if (session.draft.containsKey("controlLocal")) {
                            // containsKey tells a cleared reminder from an untouched one. A draft
                            // holding controlLocal as JSON null gives null here, so editing the
                            // comment keeps the reminder cleared instead of restoring the saved
                            // time.
                            session.draft["controlLocal"]?.jsonPrimitive?.contentOrNull
                        } else {
                            initial.myPlan?.controlLocal
                        }
                        session.change(planPayload(remind))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canChange,
                    label = { Text("Комментарий") },
                    supportingText = { TaskInputLimit(comment, TaskTextLimits.COMMENT) },
                    isError = !TaskTextLimits.within(comment, TaskTextLimits.COMMENT),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 4,
                    shape = appInputShape
                )
            },
            footerContent = status
        )
        // Shown only while a warned payload is waiting. Confirming clears it and sends that same
        // payload; cancelling drops it without saving.
        warning?.let {
            TaskConfirmation(
                "Время напоминания позднее срока исполнения задачи!",
                "Перенести ваше напоминание? Чужие планы не изменятся.",
                { warning = null },
                {
                    warning = null
                    send(it)
                })
        }
        return
    }
    // These are the current holders of the role, used as the preselection and to detect an
    // unchanged choice. For DELEGATE it is the actor alone, so choosing anyone else counts as a
    // change.
    val current = when (kind) {
        TaskDetailChild.ASSIGNEE -> listOf(initial.assigneeId)
        TaskDetailChild.ACCEPTOR -> listOf(initial.effectiveApproverId)
        TaskDetailChild.AUTHORIZERS -> initial.authorizationUserIds
        TaskDetailChild.DELEGATE -> listOf(actor)
        else -> initial.observerIds
    }
    val title = when (kind) {
        TaskDetailChild.ASSIGNEE -> "Исполнитель"
        TaskDetailChild.ACCEPTOR -> "Принимающий"
        TaskDetailChild.AUTHORIZERS -> "Согласующие"
        TaskDetailChild.DELEGATE -> "Передать моё согласование"
        else -> "Наблюдатели"
    }
    // Holds a built payload while the access confirmation for a hidden task is open; null means no
    // confirmation is shown.
    var privateDisclosure by remember { mutableStateOf<JsonObject?>(null) }
    // The two flags after current are true for the list roles and for the single-person roles
    // respectively. The dialog also receives allowed, the dismiss guard, the save handler below
    // and the shared footer.
    TaskRoleMembersDialog(
        title,
        members,
        current,
        kind == TaskDetailChild.AUTHORIZERS || kind == TaskDetailChild.OBSERVERS,
        kind == TaskDetailChild.ASSIGNEE || kind == TaskDetailChild.ACCEPTOR ||
            kind == TaskDetailChild.DELEGATE,
        allowed,
        {
            if (session.canDismiss &&
                !busy
            ) {
                onDismiss()
            }
        },
        { chosen ->
            if (chosen.toSet() == current.toSet()) {
                cancel()
            } else {
                // Reached only when the chosen set differs from current. Order is ignored, so [a,
                // b] against current [b, a] closes the dialog instead.
                val payload = buildJsonObject {
                    if (kind == TaskDetailChild.AUTHORIZERS || kind == TaskDetailChild.OBSERVERS) {
                        put(
                            "userIds",
                            JsonArray(chosen.map { JsonPrimitive(it) })
                        )
                    } else {
                        // Single-person roles send one userId; chosen.single() requires exactly
                        // one id in the selection.
                        put("userId", chosen.single())
                    }
                    // confirmAccess always starts false; only the disclosure confirmation below
                    // resends it as true.
                    put("confirmAccess", false)
                }
                // Adding people not yet known to a hidden task needs an explicit access confirmation.
                val known = taskKnownParticipantIds(initial)
                // An empty choice, or one of only known participants, is sent at once. For a
                // hidden task with known ids {a, b}, choosing [a, c] opens the confirmation
                // because c is new.
                if (initial.isHidden && chosen.isNotEmpty() && chosen.any { id -> id !in known }) {
                    privateDisclosure = payload
                } else {
                    send(payload)
                }
            }
        },
        { id ->
            kind != TaskDetailChild.OBSERVERS ||
                TaskObserverUiPolicy.canRemove(task, actor, id)
        },
        kind != TaskDetailChild.OBSERVERS || rights.canAddObserver,
        kind == TaskDetailChild.OBSERVERS,
        session.canDismiss && !busy,
        if (kind == TaskDetailChild.AUTHORIZERS ||
            kind == TaskDetailChild.DELEGATE
        ) {
            setOf(task.assigneeId)
        } else {
            emptySet()
        },
        {
            // Returns an error for the current selection, or null when there is none. ASSIGNEE
            // checks the single chosen id (null when none is chosen) against the current
            // authorizers.
            when (kind) {
                TaskDetailChild.ASSIGNEE -> TaskRolePolicy.assigneeError(
                    it.singleOrNull(),
                    task.authorizationUserIds
                )
                TaskDetailChild.AUTHORIZERS ->
                    TaskRolePolicy.reviewersError(task.assigneeId, it)
                // Delegation is checked on the list it would produce: the actor is removed from
                // the authorizers and the chosen ids are appended. With authorizers [actor, b] and
                // choice [c], the check sees [b, c].
                TaskDetailChild.DELEGATE ->
                    TaskRolePolicy.reviewersError(
                        task.assigneeId,
                        task.authorizationUserIds.filterNot {
                            id -> id == actor
                        } + it
                    )
                else -> null
            }
        },
        status
    )
    privateDisclosure?.let { payload ->
        TaskConfirmation(
            "Раскрытие приватной задачи",
            "Новые участники получат доступ к задаче и её истории. Продолжить?",
            { privateDisclosure = null },
            {
                privateDisclosure = null
                // Map plus lets the right side win, so the stored payload is resent unchanged
                // except that confirmAccess becomes true.
                send(JsonObject(payload + mapOf("confirmAccess" to JsonPrimitive(true))))
            }
        )
    }
}
