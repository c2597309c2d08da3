// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served by the registry).
// Own code written from the app's callers (data/FirebaseRepository): e-mail/password sign-up and
// sign-in, sign-out and the current user, with accounts held in memory for the life of the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth internal constructor() {
    private class Account(val uid: String, val email: String, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Returns an already completed task, where Firebase Auth completes it only after the server
     * answers.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.trim().lowercase()
        when {
            !key.matches(EMAIL) -> Tasks.forException(FirebaseAuthInvalidCredentialsException("The email address is badly formatted."))
            password.length < MIN_PASSWORD_LENGTH -> Tasks.forException(FirebaseAuthWeakPasswordException("Password should be at least 6 characters"))
            key in accounts -> Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
            else -> {
                val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), key, password)
                accounts[key] = account
                signIn(account)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts[email.trim().lowercase()]
        when {
            account == null -> Tasks.forException(FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."))
            account.password != password -> Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
            else -> signIn(account)
        }
    }

    fun signOut() {
        synchronized(this) { currentUser = null }
    }

    internal fun delete(user: FirebaseUser): Task<Void> = synchronized(this) {
        accounts.remove(user.email)
        if (currentUser?.uid == user.uid) currentUser = null
        Tasks.forResult<Void>(null)
    }

    private fun signIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(this, account.uid, account.email)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        /**
         * Needs no FirebaseApp, unlike Firebase Auth's getInstance, which throws
         * IllegalStateException when no default app is initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
