/*
 * Holds Compose content lambdas as top-level values to plug into Material slots: a custom snackbar
 * body plus the texts for the logout, company, time-zone, invite-link, profile and
 * account-deletion controls. The `RowScope` receivers match button content slots. The plain `() ->
 * Unit` ones fit field labels, supporting text and dialog titles or bodies. The `LazyItemScope`
 * one is an item placed in a lazy list. Most texts come from string resources, so they follow the
 * device locale.
 */
@file:Suppress("FunctionName")

package ru.elmevio.task.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.elmevio.task.R

// Custom snackbar: white rounded card with the message and an optional action button.
internal val snackbarContent: @Composable (data: SnackbarData) -> Unit =
  { data: SnackbarData ->
    Surface(
      shape = RoundedCornerShape(14.dp),
      color = Color.White,
      shadowElevation = 4.dp,
      border = BorderStroke(1.dp, Color.LightGray)
    ) {
      // The 16dp/12dp padding sits inside the 14dp rounded, bordered white card, so the text stays
      // clear of the corners.
      Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The message is always shown. Its color is fixed to black so it stays readable on the
        // fixed white surface whatever the theme.
        Text(text = data.visuals.message, color = Color.Black)
        // The button appears only when the snackbar was shown with an action label. When the label
        // is null, the card holds just the message.
        data.visuals.actionLabel?.let { label ->
          val onClickAction = remember(data) { data::performAction }
          // Tapping calls `performAction`, which completes the pending `showSnackbar` call with an
          // action-performed result.
          TextButton(onClick = onClickAction) {
            Text(label)
          }
        }
      }
    }
  }

/**
 * Confirm and cancel labels for the logout dialog's buttons.
 */
internal val logoutConfirmButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.logout_confirm)) }

internal val logoutCancelButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.cancel)) }

internal val logoutConfirmationText: @Composable () -> Unit = { -> Text(stringResource(R.string.logout_confirmation)) }

internal val companyNameLabel: @Composable () -> Unit = { -> Text(stringResource(R.string.company_name)) }

internal val companySaveButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.save)) }

/**
 * Unlike most labels here, this and the next three texts are fixed literals rather than resources,
 * so they do not change with locale.
 */
internal val teamTimeZoneLabel: @Composable () -> Unit = { -> Text("Часовая зона команды") }

internal val teamTimeZoneSupportingText: @Composable () -> Unit = { -> Text("Например Europe/Moscow. Сервер проверяет действительную зону.") }

internal val saveTimeZoneButtonLabel: @Composable RowScope.() -> Unit = { -> Text("Сохранить зону и учёт времени") }

internal val regenerateInviteLinkButtonLabel: @Composable RowScope.() -> Unit = { -> Text("Сменить ссылку приглашения") }

internal val profileDisplayNameLabel: @Composable () -> Unit = { -> Text(stringResource(R.string.profile_display_name)) }

internal val profileEmailLabel: @Composable () -> Unit = { -> Text(stringResource(R.string.email)) }

internal val profileSaveButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.save)) }

internal val deleteAccountButtonLabel: @Composable RowScope.() -> Unit = { ->
  Text(
    text =
    stringResource(R.string.delete_account)
  )
}

internal val deleteAccountConfirmButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.delete)) }

internal val deleteAccountCancelButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.cancel)) }

/**
 * This title uses the same question resource as the final dialog's title, so both deletion steps
 * ask the same question.
 */
internal val deleteAccountDialogTitle: @Composable () -> Unit = { ->
  Text(
    text =
    stringResource(R.string.delete_account_question)
  )
}

/**
 * Body of the first deletion step. The final step then offers its own confirm and cancel buttons.
 */
internal val deleteAccountFirstConfirmationText: @Composable () -> Unit = { ->
  Text(
    text =
    stringResource(R.string.delete_account_first_confirmation)
  )
}

internal val deleteAccountFinalButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.delete_account_final)) }

internal val deleteAccountFinalCancelButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.cancel)) }

internal val deleteAccountFinalDialogTitle: @Composable () -> Unit = { -> Text(stringResource(R.string.delete_account_question)) }

internal val deleteAccountFailedOkButtonLabel: @Composable RowScope.() -> Unit = { -> Text(stringResource(R.string.ok)) }

/**
 * Shown in the dialog that reports a failed deletion, which has only an OK button.
 */
internal val deleteAccountFailedText: @Composable () -> Unit = { -> Text(stringResource(R.string.delete_account_failed)) }

/**
 * Footer item whose text comes from `buildIdentificationText()`. The `onSurfaceVariant` color and
 * `bodySmall` style make it muted, and 20dp vertical padding separates it from the items around
 * it.
 */
internal val identificationFooterItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    text =
    buildIdentificationText(),
    modifier =
    Modifier.padding(vertical = 20.dp),
    color =
    MaterialTheme.colorScheme.onSurfaceVariant,
    style =
    MaterialTheme.typography.bodySmall
  )
}
