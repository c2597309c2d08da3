package ru.elmevio.task.ui

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary
import ru.elmevio.task.team.TeamMembershipState

// A changed timezone has to be confirmed first; otherwise the settings are saved right away.
private fun saveTimezoneClick(
    membership: TeamMembershipState.ActiveMembership,
    actions: TaskModelUiActions,
    timezoneState: MutableState<String>,
    timezoneMismatchState: MutableState<Boolean>,
    notifyState: MutableState<Boolean>
) {
    // Trimming before the comparison means a value that differs only by surrounding spaces counts
    // as unchanged and saves without a prompt.
    val newTimezone = readTimezone(timezoneState).trim()
    val changed = newTimezone != membership.team.timezoneName
    if (changed) {
        // Nothing is saved here; the save waits for confirmTimezoneChange.
        writeFlag(timezoneMismatchState, true)
    } else {
        actions.onTeamSettings(newTimezone, readNotify(notifyState))
    }
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.InviteSection(
    onInvite: () -> Unit,
    state: TeamBootstrapUiState,
    onCancel: () -> Unit
) {
    // Both buttons stay disabled while busy, so an invite cannot be sent twice or cancelled
    // mid-request.
    Button(onClick = onInvite, enabled = !state.isBusy) {
        Text(if (state.isBusy) "Подготавливаем…" else "Отправить приглашение")
    }
    Text(
        text = "Ссылка действует до начала следующего дня по времени команды.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    TextButton(onClick = onCancel, enabled = !state.isBusy) {
        Text("Отмена")
    }
}

private fun onMemberClick(function: (String) -> Unit, summary: TeamMemberSummary) {
    function(summary.id)
}

private fun onMemberAdminChange(function: (String, Boolean) -> Unit, summary: TeamMemberSummary, z: Boolean) {
    function(summary.id, z)
}

private fun onMemberActiveChange(function: (String, Boolean) -> Unit, summary: TeamMemberSummary, z: Boolean) {
    function(summary.id, z)
}

private fun onMemberPairChange(
    function: (String, String, Boolean) -> Unit,
    summary: TeamMemberSummary,
    summary1: TeamMemberSummary,
    z: Boolean
) {
    // The first summary's id is passed first and the second's after it.
    function(summary.id, summary1.id, z)
}

private fun confirmTimezoneChange(
    actions: TaskModelUiActions,
    flagState: MutableState<Boolean>,
    timezoneState: MutableState<String>,
    notifyState: MutableState<Boolean>
) {
    // The flag is cleared before saving, and the timezone is re-read and trimmed at confirm time,
    // so the current field value is what gets saved.
    writeFlag(flagState, false)
    actions.onTeamSettings(readTimezone(timezoneState).trim(), readNotify(notifyState))
}
