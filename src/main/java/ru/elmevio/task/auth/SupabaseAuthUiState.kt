/*
 * Holds authentication screen state; defaults mean loading, not busy, no message, profile, or
 * email hint.
 */
package ru.elmevio.task.auth

data class SupabaseAuthUiState(
    val screen: SupabaseAuthScreen = SupabaseAuthScreen.LOADING,
    val isBusy: Boolean = false,
    val message: String? = null,
    val profile: SupabaseProfile? = null,
    val emailHint: String = ""
)
