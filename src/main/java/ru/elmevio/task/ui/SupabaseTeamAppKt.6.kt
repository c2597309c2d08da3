package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Date
import ru.elmevio.task.R
import ru.elmevio.task.notifications.NotificationSettings
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary
import ru.elmevio.task.viewmodel.BottomNavigationAction

/**
 * Shows account settings. Field values come from state and edits go out through callbacks; only
 * the deletion dialog stage and the typed confirmation are kept locally.
 */
@Composable
private fun SupabaseAccountSettingsScreen(
    state: TeamBootstrapUiState,
    planningTimesActions: PlanningTimesActions,
    summary: TeamMemberSummary?,
    showTopBarTitle: Boolean,
    onAccountSurnameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onBirthdayChange: (Date?) -> Unit,
    onSaveClick: () -> Unit,
    onFinalAccountDeletionConfirm: () -> Unit,
    onAccountDeletionErrorDismiss: () -> Unit,
    onTopBarAction1: () -> Unit,
    onTopBarAction2: () -> Unit,
    onTopBarAction3: () -> Unit,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onTopBarMenuClick: () -> Unit,
) {
    var deletionStage by remember { mutableStateOf(AccountDeletionDialogStage.NONE) }
    var deletionConfirmation by remember { mutableStateOf("") }

    // Clear the typed confirmation whenever a deletion error is reported.
    LaunchedEffect(state.accountDeletionError) {
        // The effect is keyed on the error value, so it runs again only when the error changes. A
        // null error (dismissed) leaves the field alone.
        if (state.accountDeletionError != null) {
            deletionConfirmation = ""
        }
    }

    // safeDrawing insets keep the bars clear of system bars and display cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WorkTopBar(
            title = stringResource(R.string.account_settings),
            showBack = showTopBarTitle,
            icon = TopBarNavigationIcon.BACK,
            onBackClick = onBackClick,
            onAction1 = onTopBarAction1,
            onAction2 = onTopBarAction2,
            onAction3 = onTopBarAction3,
            onMenuClick = onTopBarMenuClick,
        )
        // weight(1f) gives the scroll area the height left between the top bar and the bottom bar.
        // That keeps both bars on screen and gives verticalScroll a bounded height.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is built from the live surname value, so it changes as the user types.
            InitialsAvatar(text = state.accountSurname, size = 84.dp)
            NotificationSettings()
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.profile_photo_later),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(20.dp))
            // All editable fields are disabled while state.isBusy is true.
            OutlinedTextField(
                value = state.accountSurname,
                onValueChange = onAccountSurnameChange,
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.required_display_name)) },
                singleLine = true,
                shape = AppInputShape,
            )
            FieldHelp(stringResource(R.string.profile_display_name_help))
            Spacer(Modifier.height(12.dp))
            PhoneField(
                state.accountPhone,
                onPhoneChange,
                !state.isBusy,
            )
            FieldHelp(stringResource(R.string.phone_help))
            Spacer(Modifier.height(12.dp))
            BirthdayField(
                state.accountBirthday,
                onBirthdayChange,
                !state.isBusy,
            )
            FieldHelp(stringResource(R.string.birthday_help))
            Spacer(Modifier.height(12.dp))
            // Display only: input is ignored, and a null summary shows an empty field.
            OutlinedTextField(
                value = summary?.email.orEmpty(),
                onValueChange = {},
                enabled = false,
                readOnly = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.email_read_only)) },
                singleLine = true,
                shape = AppInputShape,
            )
            FieldHelp(stringResource(R.string.email_read_only_help))
            if (state.message != null) {
                Text(
                    text = state.message.orEmpty(),
                    modifier = Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Saving needs a non-blank display name; a name of only spaces counts as blank.
            Button(
                onClick = onSaveClick,
                enabled = !state.isBusy && state.accountSurname.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.save_account))
            }
            Spacer(Modifier.height(24.dp))
            PlanningTimesSettings(state.planningTimes, planningTimesActions)
            Spacer(Modifier.height(28.dp))
            // Clearing here stops text left from an earlier attempt from enabling the final
            // confirm button straight away.
            TextButton(
                onClick = {
                    deletionConfirmation = ""
                    deletionStage = AccountDeletionUiPolicy.openFirstConfirmation()
                },
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(stringResource(R.string.delete_account))
            }
            Text(
                text = stringResource(R.string.delete_account_irreversible),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = buildIdentificationText(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        BottomOnlyNavigationBar(
            BottomNavigationAction.HOME,
            onHomeClick,
        )
    }
    // The dialogs sit outside the Column; AlertDialog opens its own window, so where it is placed
    // does not affect the layout.
    when (deletionStage) {
        AccountDeletionDialogStage.NONE -> Unit

        // Tapping outside or pressing back counts as cancel. Continuing does not clear the
        // confirmation, which was already emptied when the flow opened.
        AccountDeletionDialogStage.FIRST_CONFIRMATION -> AlertDialog(
            onDismissRequest = { deletionStage = AccountDeletionUiPolicy.cancel() },
            title = { Text(stringResource(R.string.delete_account_dialog_title)) },
            text = {
                Text(stringResource(R.string.delete_account_dialog_warning))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletionStage = AccountDeletionUiPolicy.continueToFinalConfirmation()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text(stringResource(R.string.delete_account_dialog_continue))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deletionStage = AccountDeletionUiPolicy.cancel() },
                ) {
                    Text(stringResource(R.string.delete_account_dialog_cancel))
                }
            },
        )

        // Confirm is enabled only when not busy and the typed text is non-blank. Any non-blank
        // text passes; it is not compared against a fixed word. Confirming closes the dialog
        // before calling onFinalAccountDeletionConfirm and keeps the typed text, which is cleared
        // by cancel, by reopening, or when an error arrives.
        AccountDeletionDialogStage.FINAL_CONFIRMATION -> AlertDialog(
            onDismissRequest = {
                deletionConfirmation = ""
                deletionStage = AccountDeletionUiPolicy.cancel()
            },
            title = { Text(stringResource(R.string.delete_account_final_dialog_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.delete_account_final_dialog_warning))
                    OutlinedTextField(
                        value = deletionConfirmation,
                        onValueChange = { deletionConfirmation = it },
                        enabled = !state.isBusy,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletionStage = AccountDeletionUiPolicy.cancel()
                        onFinalAccountDeletionConfirm()
                    },
                    enabled = !state.isBusy && deletionConfirmation.isNotBlank(),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text(stringResource(R.string.delete_account_final_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        deletionConfirmation = ""
                        deletionStage = AccountDeletionUiPolicy.cancel()
                    },
                ) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
    // This dialog is driven by state rather than deletionStage, so it stays open until
    // state.accountDeletionError becomes null. Confirm has already set the stage to NONE, so it
    // does not stack on a deletion dialog.
    state.accountDeletionError?.let { error ->
        AlertDialog(
            onDismissRequest = onAccountDeletionErrorDismiss,
            confirmButton = {
                TextButton(onClick = onAccountDeletionErrorDismiss) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = null,
            title = { Text(stringResource(R.string.delete_account_error_title)) },
            text = { Text(error) },
        )
    }
}
