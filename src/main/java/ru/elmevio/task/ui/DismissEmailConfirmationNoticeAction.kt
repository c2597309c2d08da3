/*
 * Exposes the view model's notice dismissal as a plain callback bound to that instance.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.auth.SupabaseAuthViewModel

internal fun dismissEmailConfirmationNoticeAction(viewModel: SupabaseAuthViewModel): () -> Unit =
    viewModel::dismissEmailConfirmationNotice
