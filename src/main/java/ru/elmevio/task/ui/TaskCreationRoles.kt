/*
 * Lets the user pick people for each role of a task being created, and lets them open a member's
 * profile from a searchable list. TaskCreationRoles shows one button per role; a button opens
 * TaskRoleMembersDialog with that role's current ids. Saving either writes the ids back through
 * the actions object or, in personal mode, first hands them to a confirmation that switches the
 * task to private mode. Both dialogs filter and order members through ParticipantSearch and show
 * surnames.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.elmevio.task.model.ParticipantSearch
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskRolePolicy
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * The authorizer button is hidden when isSelf is true or the mode is PERSONAL; every other role
 * button is always shown.
 */
fun showCreationAuthorizer(isSelf: Boolean, mode: TaskAccessMode): Boolean = !isSelf && mode != TaskAccessMode.PERSONAL

@Composable
fun TaskCreationRoles(
    actions: TaskModelUiActions,
    isSelf: Boolean,
    enabled: Boolean,
    members: List<UserProfile>,
    profile: UserProfile?,
    onAssigneeSelected: (String) -> Unit,
    onChildVisibility: (Boolean) -> Unit
) {
    // The role whose dialog is open; null means no dialog is shown.
    var editing by remember { mutableStateOf<CreationRole?>(null) }
    // Holds a role and its chosen ids while the confirmation is shown; it is set only in place of
    // editing, so at most one of the two dialogs is open.
    var pendingEscalation by remember {
        mutableStateOf<Pair<CreationRole, List<String>>?>(null)
    }
    // Clears both states together, so any close path from either dialog leaves nothing open and
    // reports the child dialog as hidden.
    val closeEditor = remember(onChildVisibility) {
        {
            editing = null
            pendingEscalation = null
            onChildVisibility(false)
        }
    }
    // Routes saved ids to the matching callback; only the authorizer and observer roles take the
    // whole list.
    fun apply(role: CreationRole, ids: List<String>) {
        when (role) {
            // singleOrNull yields null for both zero and several ids, so a save in either case
            // leaves the assignee unchanged; the acceptor, by contrast, is cleared to null.
            CreationRole.EXECUTOR -> ids.singleOrNull()?.let(onAssigneeSelected)
            CreationRole.ACCEPTOR -> actions.onCreationAcceptorChanged(ids.singleOrNull())
            CreationRole.AUTHORIZER -> actions.onCreationAuthorizersChanged(ids)
            CreationRole.OBSERVER -> actions.onCreationObserversChanged(ids)
        }
    }
    // Gives the ids the dialog opens with; the executor starts from the profile's uid rather than
    // any stored assignee.
    fun current(role: CreationRole): List<String> =
        when (role) {
            CreationRole.EXECUTOR -> listOfNotNull(profile?.uid)
            // With no acceptor chosen, the author is shown as the acceptor.
            CreationRole.ACCEPTOR -> listOfNotNull(
                actions.creationAcceptorId ?: actions.creationAuthorId
            )
            CreationRole.AUTHORIZER -> actions.creationAuthorizerIds
            CreationRole.OBSERVER -> actions.creationObserverIds
        }
    // Returns an error text for the dialog or null; only the executor and authorizer roles have
    // rules here.
    fun validate(role: CreationRole, ids: List<String>): String? =
        when (role) {
            CreationRole.EXECUTOR -> TaskRolePolicy.assigneeError(
                ids.singleOrNull(),
                actions.creationAuthorizerIds,
                actions.creationAuthorId
            )
            CreationRole.AUTHORIZER -> TaskRolePolicy.reviewersError(profile?.uid, ids)
            else -> null
        }
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterVertically
        ) {
            // Buttons follow the declaration order of CreationRole entries.
            CreationRole.entries.forEach { role ->
                if (
                    role != CreationRole.AUTHORIZER ||
                    showCreationAuthorizer(isSelf, actions.mode)
                ) {
                    // Clicking marks the role as being edited and reports the child dialog as
                    // visible; closeEditor reports it hidden again.
                    TextButton(
                        {
                            editing = role
                            onChildVisibility(true)
                        },
                        Modifier.heightIn(min = 48.dp),
                        enabled = enabled,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = when (role) {
                                CreationRole.EXECUTOR -> ElmevioColors.warning
                                CreationRole.ACCEPTOR -> ElmevioColors.error
                                CreationRole.AUTHORIZER -> ElmevioColors.success
                                CreationRole.OBSERVER -> ElmevioColors.accent
                            }
                        )
                    ) {
                Text(role.label, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
    // Reading current(role) here gives the dialog its starting selection; the dialog keeps its own
    // copy after that.
    editing?.let { role ->
        TaskRoleMembersDialog(
            role.label,
            members,
            current(role),
            role.multiple,
            role.required,
            enabled,
            closeEditor,
            { ids ->
                // In personal mode, adding anyone besides the author needs a confirmation first.
                if (role != CreationRole.EXECUTOR &&
                    actions.mode == TaskAccessMode.PERSONAL
                ) {
                    // Any non-empty observer list asks for confirmation, even one holding only the
                    // author; for other roles, only ids other than the author do.
                    val extraObservers =
                        role == CreationRole.OBSERVER && ids.isNotEmpty()
                    if (
                        ids.any { it != actions.creationAuthorId } ||
                        extraObservers
                    ) {
                        // The editor is closed before the confirmation appears, but
                        // onChildVisibility stays true because the confirmation is still a child
                        // dialog.
                        editing = null
                        pendingEscalation = role to ids
                    } else {
                        apply(role, ids)
                        closeEditor()
                    }
                } else {
                    apply(role, ids)
                    closeEditor()
                }
            },
            preselected = if (role == CreationRole.AUTHORIZER) {
                setOfNotNull(profile?.uid)
            } else emptySet(),
            validate = { ids -> validate(role, ids) }
        )
    }
    // Dismissing the confirmation drops the pending ids without applying them.
    pendingEscalation?.let { (role, ids) ->
        TaskConfirmation(
            "Добавить участников?",
            "Выбранные участники получат доступ к новой приватной задаче. Добавить?",
            closeEditor,
            {
                // When disabled, confirming only closes; otherwise the mode becomes PRIVATE before
                // the ids are applied, so adding people turns the task private.
                if (enabled) {
                    actions.onModeChanged(TaskAccessMode.PRIVATE)
                    apply(role, ids)
                }
                closeEditor()
            }
        )
    }
}

@Composable
fun TaskRoleMembersDialog(
    title: String,
    members: List<UserProfile>,
    selected: List<String>,
    multiple: Boolean,
    required: Boolean,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    filter: (String) -> Boolean = { true },
    selectable: Boolean = true,
    excludeSelected: Boolean = false,
    dismissible: Boolean = true,
    preselected: Set<String> = emptySet(),
    validate: (List<String>) -> String? = { null },
    content: @Composable () -> Unit = {}
) {
    // The selection is taken once, without duplicates; later changes to selected do not reset it
    // while the dialog stays composed.
    var value by remember { mutableStateOf(selected.distinct()) }
    var query by remember { mutableStateOf("") }
    // Ids of the members passed in, used to reject a selection that points at someone not in the
    // list.
    val visibleMembers = members.map { it.uid }.toSet()
    val error = validate(value)
    // With no preselected ids, the overlap hint applies only if some member alone triggers the
    // overlap error; with preselected ids it is always shown.
    val canStart = if (preselected.isEmpty()) {
        members.any {
            validate(listOf(it.uid)) == TaskRolePolicy.OVERLAP_MESSAGE
        }
    } else true
    // Save needs all four checks to hold, for example required with value empty fails, and a
    // single-choice dialog with two ids fails.
    val valid =
        error == null &&
            (!required || value.isNotEmpty()) &&
            (multiple || value.size <= 1) &&
            value.all {
                // An id missing from members is still accepted when excludeSelected is set and the
                // id came in through selected.
                it in visibleMembers || (excludeSelected && it in selected)
            }
    ParticipantPickerStyle {
        // Tapping outside closes only when dismissible; the Cancel button is disabled in the same
        // case.
        AlertDialog(
            { if (dismissible) onDismiss() },
            { TextButton({ onSave(value) }, enabled = enabled && valid) { Text("Сохранить") } },
            dismissButton = {
                TextButton(
                    onDismiss,
                    enabled = dismissible
                ) { Text("Отмена") }
            },
            title = { Text(title) },
            text = {
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 440.dp)
                ) {
                    ParticipantSearchField(query) { query = it }
                    // The hint is skipped when the overlap text is already shown as the current
                    // error, so it never appears twice.
                    if (canStart && error != TaskRolePolicy.OVERLAP_MESSAGE) {
                        Text(
                            TaskRolePolicy.OVERLAP_MESSAGE,
                            color = ElmevioColors.secondary
                        )
                    }
                    error?.let { Text(it, color = ElmevioColors.error) }
                    content()
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    if (value.isEmpty()) {
                        Text(
                            "Никто не выбран",
                            color = ElmevioColors.secondary
                        )
                    }
                    // Candidates are the current selection followed by selectable members that are
                    // not preselected, so a preselected id appears only while chosen.
                    ParticipantSearch.orderedIds(
                        value + members.filter {
                            selectable && it.uid !in preselected
                        }.map { it.uid }
                    ) { memberName(members, it) }
                        .filter { ParticipantSearch.matches(memberName(members, it), query) }.forEach { id ->
                        val chosen = id in value
                        // Tapping toggles: with value [a], tapping a gives []; in a multiple
                        // dialog tapping b gives [a, b]; in a single dialog it gives [b].
                        val next = when {
                            chosen -> value - id
                            multiple -> value + id
                            else -> listOf(id)
                        }
                        // A chosen row can be unticked only if filter accepts its id.
                        ParticipantChoiceRow(memberName(members, id), chosen, enabled && when {
                            chosen -> filter(id)
                            // An unchosen row is enabled only if, in a single dialog, no current
                            // id fails filter, and the selection after the tap passes validate.
                            selectable && id !in preselected ->
                                !(!multiple && value.any {
                                    !filter(it)
                                }) &&
                                    validate(next) == null
                            else -> false
                        }) { value = next
                        }
                    }
                    }
                }
            }
        )
    }
}

/**
 * Ids that match no member get a fixed placeholder name instead of failing.
 */
private fun memberName(
    members: List<UserProfile>,
    uid: String
) = members.firstOrNull { it.uid == uid }?.surname
    ?: "Недоступный участник"

/**
 * Shows members by surname with a search box and calls onSelect with the tapped uid; there is no
 * confirm button, and the dialog closes only through onDismiss.
 */
@Composable
fun TaskMemberNavigationDialog(
    members: List<UserProfile>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    var query by remember { mutableStateOf("") }
    ParticipantPickerStyle {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            title = { Text("Открыть профиль") },
            text = {
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 440.dp)
                ) {
                    ParticipantSearchField(query) { query = it }
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // The uids come from the keys of a uid map, so a uid repeated in members is
                    // listed once, and each lookup by that uid finds a name.
                    ParticipantSearch.orderedIds(members.associateBy { it.uid }.keys.toList()) { uid ->
                        members.associateBy { it.uid }.getValue(uid).surname
                    }
                        .filter { ParticipantSearch.matches(members.associateBy { member -> member.uid }.getValue(it).surname, query) }.forEach { uid ->
                        Text(
                            members.associateBy { it.uid }.getValue(uid).surname,
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable {
                                // The dialog is not closed here; the caller decides what happens
                                // after a selection.
                                onSelect(
                                    uid
                                )
                            }.padding(vertical = 12.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    }
                }
            }
        )
    }
}
