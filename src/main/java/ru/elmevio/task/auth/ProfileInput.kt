package ru.elmevio.task.auth

/** Trimmed profile fields; a null birthday is sent as no date. */
data class ProfileInput(
    val surname: String,
    val phone: String,
    val birthday: String?
)
