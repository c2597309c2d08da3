package ru.elmevio.task.ui

import androidx.compose.runtime.Composer

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class CredentialFieldsContent : (Composer, Int) -> Unit {
    @JvmField val emailEnabled: Boolean
    @JvmField val email: String
    @JvmField val onEmailChange: (String) -> Unit
    @JvmField val passwordEnabled: Boolean
    @JvmField val password: String
    @JvmField val onPasswordChange: (String) -> Unit

    constructor(emailEnabled: Boolean, email: String, onEmailChange: (String) -> Unit, passwordEnabled: Boolean, password: String, onPasswordChange: (String) -> Unit) {
        this.emailEnabled = emailEnabled
        this.email = email
        this.onEmailChange = onEmailChange
        this.passwordEnabled = passwordEnabled
        this.password = password
        this.onPasswordChange = onPasswordChange
    }

    /**
     * The e-mail and the password values are two groups with identical types, so swapping them
     * still compiles.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return ElmevioTaskAppBodies.credentialFields(this.emailEnabled, this.email, this.onEmailChange, this.passwordEnabled, this.password, this.onPasswordChange, composer, changed)
    }
}
