/*
 * Provides ready-made composable lambdas for Compose slot parameters: a snackbar renderer, button
 * contents typed as RowScope extensions, and titles, field labels and top-bar icons typed as plain
 * composables. Each text slot resolves its string through stringResource when it is composed, so
 * it follows the current locale and configuration. The icon slots draw in TopBarIconColor. Each
 * value is a stateless lambda, so none of them depends on another or needs to be called in a
 * particular order. Callers hand a value to a Compose parameter of the matching type, for example
 * a dialog's confirmButton, a TextField's label or SnackbarHost's snackbar slot.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.elmevio.task.R
import ru.elmevio.task.ui.theme.ElmevioColors

object ElmevioTaskAppSlots {

        /**
         * Reads only visuals.message, so any action label or dismiss action carried by the
         * SnackbarData is not drawn. The border uses the same accent colour as the fill, so it
         * does not show as a separate outline. The text uses the background colour so that it
         * contrasts with the accent fill.
         */
        @JvmField
        val snackbarLambda: @Composable (SnackbarData) -> Unit = { data ->
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = ElmevioColors.accent,
                border = BorderStroke(1.dp, ElmevioColors.accent),
                shadowElevation = 2.dp
            ) {
                // maxLines = 2 cuts off longer messages after the second line. The 16.dp by 10.dp
                // padding sits inside the rounded surface.
                Text(
                    text = data.visuals.message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = ElmevioColors.background,
                    fontSize = 14.sp,
                    maxLines = 2
                )
            }
        }

        /**
         * Reuses UrgentPriorityColor for the confirm text, so changing the urgent priority colour
         * also recolours this button.
         */
        @JvmField
        val logoutConfirmButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.logout_confirm),
                color = UrgentPriorityColor
            )
        }

        /**
         * Renders the same R.string.cancel as cancelTextButton, so editing that resource changes
         * both.
         */
        @JvmField
        val cancelButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.cancel)
            )
        }

        @JvmField
        val logoutConfirmationTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.logout_confirmation)
            )
        }

        /**
         * Renders exactly what updateActionButton renders. Both read R.string.update_action.
         */
        @JvmField
        val updateActionButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.update_action)
            )
        }

        @JvmField
        val updateActionTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.update_action)
            )
        }

        @JvmField
        val updateLaterButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.update_later)
            )
        }

        @JvmField
        val optionalUpdateTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.optional_update_title)
            )
        }

        @JvmField
        val retryButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.retry)
            )
        }

        @JvmField
        val goToRegistrationButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.go_to_registration)
            )
        }

        /**
         * Renders the same content as surnameFieldLabel, since both read R.string.surname.
         */
        @JvmField
        val surnameLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.surname)
            )
        }

        @JvmField
        val alreadyRegisteredButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.already_registered)
            )
        }

        @JvmField
        val createCompanyButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.create_company)
            )
        }

        @JvmField
        val enterOrganizationIdButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.enter_organization_id)
            )
        }

        @JvmField
        val organizationIdLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.organization_id)
            )
        }

        @JvmField
        val submitNewRequestButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.submit_new_request)
            )
        }

        @JvmField
        val companyNameLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.company_name)
            )
        }

        /**
         * softWrap = false together with maxLines = 1 keeps the title on one line at 13.sp. Text
         * that does not fit is clipped, because no overflow is set.
         */
        @JvmField
        val currentTasksTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.current_tasks),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                softWrap = false,
                maxLines = 1
            )
        }

        /**
         * Uses the same size, weight and single-line settings as currentTasksTitle. If the two
         * titles sit side by side, keep these settings in step.
         */
        @JvmField
        val completedTasksTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.completed_tasks),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                softWrap = false,
                maxLines = 1
            )
        }

        /**
         * Shares R.string.approve with approveJoinRequestButton. The same pattern holds for
         * rejectButton and rejectJoinRequestButton with R.string.reject.
         */
        @JvmField
        val approveButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.approve)
            )
        }

        @JvmField
        val rejectButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.reject)
            )
        }

        @JvmField
        val editTaskButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.edit_task)
            )
        }

        @JvmField
        val taskRevisionHistoryButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.task_revision_history)
            )
        }

        /**
         * Shares R.string.save with saveButton and saveDialogButton.
         */
        @JvmField
        val saveTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.save)
            )
        }

        @JvmField
        val cancelTextButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.cancel)
            )
        }

        @JvmField
        val editTaskTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.edit_task_title)
            )
        }

        @JvmField
        val taskTextLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.task_text)
            )
        }

        @JvmField
        val taskDescriptionLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.task_description)
            )
        }

        @JvmField
        val surnameFieldLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.surname)
            )
        }

        @JvmField
        val emailLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.email)
            )
        }

        @JvmField
        val saveButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.save)
            )
        }

        /**
         * Each help-circle slot gets its own lambda instance, but all four make the same
         * HelpCircleIcon call in TopBarIconColor.
         */
        @JvmField
        val helpCircleIcon: @Composable () -> Unit = {
            HelpCircleIcon(
                color = TopBarIconColor
            )
        }

        @JvmField
        val helpCircleIconBackup: @Composable () -> Unit = {
            HelpCircleIcon(
                color = TopBarIconColor
            )
        }

        /**
         * Differs from accountSettingsIcon only in the first argument passed to PeopleLineIcon, 3
         * here and 1 there. Both icons are fixed at 17.dp.
         */
        @JvmField
        val companySettingsIcon: @Composable () -> Unit = {
            PeopleLineIcon(
                3,
                TopBarIconColor,
                modifier = Modifier.size(17.dp)
            )
        }

        @JvmField
        val accountSettingsIcon: @Composable () -> Unit = {
            PeopleLineIcon(
                1,
                TopBarIconColor,
                modifier = Modifier.size(17.dp)
            )
        }

        @JvmField
        val helpCircleIconThird: @Composable () -> Unit = {
            HelpCircleIcon(
                color = TopBarIconColor
            )
        }

        @JvmField
        val helpCircleIconFourth: @Composable () -> Unit = {
            HelpCircleIcon(
                color = TopBarIconColor
            )
        }

        @JvmField
        val logoutLineIcon: @Composable () -> Unit = {
            LogoutLineIcon(
                color = TopBarIconColor
            )
        }

        /**
         * Renders the same text as companyNameLabel, which reads R.string.company_name.
         */
        @JvmField
        val companyNameField: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.company_name)
            )
        }

        @JvmField
        val saveDialogButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.save)
            )
        }

        @JvmField
        val copyIdButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.copy_id)
            )
        }

        @JvmField
        val copyInvitationButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.copy_invitation)
            )
        }

        @JvmField
        val approveJoinRequestButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.approve)
            )
        }

        @JvmField
        val rejectJoinRequestButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.reject)
            )
        }

        @JvmField
        val phoneLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.phone)
            )
        }

        /**
         * This is the only slot here with a literal string instead of a string resource, so the
         * multiplication-sign glyph is not localised.
         */
        @JvmField
        val closeButton: @Composable RowScope.() -> Unit = { Text(text = "×") }

        /**
         * Renders the same content as emailLabel, since both read R.string.email.
         */
        @JvmField
        val emailFieldLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.email)
            )
        }

        /**
         * Supplies only the label text. How the password is shown or masked is left to the text
         * field that uses this slot.
         */
        @JvmField
        val passwordLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.password)
            )
        }
}
