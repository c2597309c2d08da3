package ru.elmevio.task.auth

/** Saves the completed profile before the business-migration step. */
internal suspend fun SupabaseAuthViewModel.completeProfile(
    authRepository: AuthRepository,
    normalizedSurname: String,
    normalizedPhone: String,
    normalizedBirthday: String
) {
    val profile = authRepository.completeProfile(
        surname = normalizedSurname,
        phone = normalizedPhone,
        birthday = normalizedBirthday
    )
    // Set only after the save returns; a thrown error propagates to the caller and leaves the
    // state untouched.
    _state.value = SupabaseAuthUiState(
        screen = SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING,
        message = "Профиль заполнен.",
        profile = profile
    )
}
