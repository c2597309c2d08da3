/*
 * Pairs a title string resource with a body text resource for one help entry.
 */
package ru.elmevio.task.ui

import androidx.annotation.StringRes

internal data class SupabaseHelpItem(
    @param:StringRes val title: Int,
    @param:StringRes val text: Int,
)
