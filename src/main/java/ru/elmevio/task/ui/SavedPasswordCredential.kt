package ru.elmevio.task.ui

/** An e-mail and password read from the Credential Manager. */
internal data class SavedPasswordCredential(val email: String, val password: String)
