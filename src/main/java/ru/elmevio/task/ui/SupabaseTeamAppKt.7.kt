package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.elmevio.task.R
import ru.elmevio.task.team.TeamBootstrapUiState

// Body of the account deletion dialog: the user has to type a confirmation phrase.
@Composable
private fun AccountDeletionConfirmationContent(
    state: TeamBootstrapUiState,
    confirmationInput: MutableState<String>,
) {
    Column {
        Text(stringResource(R.string.delete_account_type_confirmation))
        Spacer(modifier = Modifier.height(12.dp))
        // The field is disabled while busy, so the phrase cannot be edited while an operation is
        // running.
        OutlinedTextField(
            value = confirmationInput.value,
            onValueChange = { confirmationInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy,
            singleLine = true,
            shape = appInputShape,
        )
    }
}

// Confirm button of the account deletion dialog; enabled only for a valid confirmation phrase.
@Composable
private fun AccountDeletionConfirmButton(
    onDeleteAccount: () -> Unit,
    state: TeamBootstrapUiState,
    dialogStage: MutableState<AccountDeletionDialogStage>,
    confirmationInput: MutableState<String>,
) {
    // The dialog stage is reset to NONE before onDeleteAccount runs, so the dialog closes on tap.
    // The button stays disabled while the state is busy or the typed phrase fails
    // AccountDeletionUiPolicy.isConfirmationValid.
    TextButton(
        onClick = {
            dialogStage.value = AccountDeletionDialogStage.NONE
            onDeleteAccount()
        },
        enabled = !state.isBusy && AccountDeletionUiPolicy.isConfirmationValid(confirmationInput.value),
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Text(stringResource(R.string.delete_account))
    }
}

@Composable
private fun FieldHelp(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 5.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SupabaseHelpScreen(
    isCloudUnlocked: Boolean,
    onLocalMode: () -> Unit,
    onCloudMode: () -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
    onAccount: () -> Unit,
) {
    // Holds the index of the one open section; null means every section is collapsed.
    var expandedIndex by remember {
        mutableStateOf<Int?>(null)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        WorkTopBar(
            title = stringResource(R.string.help),
            cloudUnlocked = isCloudUnlocked,
            navigationIcon = TopBarNavigationIcon.BACK,
            onBackClick = onBack,
            onLocalClick = onLocalMode,
            onCloudClick = onCloudMode,
            onSettingsClick = onSettings,
            onAccountClick = onAccount,
        )

        // weight(1f) gives the list all the height left below the top bar, so it scrolls instead
        // of pushing past the screen.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 24.dp),
        ) {
            // Item keys are list positions, the same values expandedIndex compares against.
            items(supabaseHelpItems.size, key = { it }) { index ->
                val item = supabaseHelpItems[index]
                // Tapping the open section collapses it. Tapping another section opens that one
                // and closes the previous.
                AccordionSection(
                    title = stringResource(item.title),
                    expanded = expandedIndex == index,
                    onClick = {
                        expandedIndex = if (expandedIndex == index) null else index
                    },
                ) {
                    Text(
                        text = stringResource(item.text),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Trailing space so the last section does not sit flush against the bottom edge.
            item {
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }
}
