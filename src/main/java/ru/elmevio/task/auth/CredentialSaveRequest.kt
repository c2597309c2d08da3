package ru.elmevio.task.auth

/** Where the e-mail and password of a sign-in came from. */
enum class CredentialSource { MANUAL, SAVED_CREDENTIAL }

/** An e-mail and password the UI may offer to keep in the Credential Manager. */
data class CredentialSaveRequest(
    val email: String,
    val password: String,
    val source: CredentialSource = CredentialSource.MANUAL
)

/** Only a password typed by hand is offered for saving; a saved one is already there. */
fun shouldOfferCredentialSave(source: CredentialSource): Boolean = source == CredentialSource.MANUAL
