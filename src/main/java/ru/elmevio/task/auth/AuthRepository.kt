/*
 * Splits its calls into server work, which suspends, and device markers, which are plain
 * synchronous reads and writes. sessionStatus streams the session changes that the server calls
 * cause. handleDeepLink alone neither suspends nor returns a result; it answers through its two
 * callbacks.
 */
package ru.elmevio.task.auth

import android.content.Intent
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.Flow

/** Everything SupabaseAuthViewModel asks of the auth server and of the markers kept on the device. */
interface AuthRepository {
    val sessionStatus: Flow<SessionStatus>

    suspend fun awaitInitialization()
    fun hasSession(): Boolean
    suspend fun signUp(email: String, password: String): SignUpResult
    suspend fun signIn(email: String, password: String)
    suspend fun requestPasswordRecovery(email: String)
    suspend fun updatePassword(password: String)
    suspend fun verifyEmailTokenHash(type: EmailTokenHashType, tokenHash: String)
    /**
     * onConfirmed and onFailed may run off the caller's thread; SupabaseAuthRepository calls them
     * from Dispatchers.IO.
     */
    fun handleDeepLink(intent: Intent, onConfirmed: () -> Unit, onFailed: (Throwable) -> Unit)
    suspend fun fetchCurrentProfile(): SupabaseProfile
    suspend fun completeProfile(input: ProfileInput): SupabaseProfile
    suspend fun signOut()
    suspend fun clearLocalSessionAfterAccountDeletion()

    /**
     * Passing null to rememberPendingEmail clears the e-mail, and markExpectedCallback takes null
     * the same way.
     */
    fun pendingEmail(): String?
    fun rememberPendingEmail(email: String?)
    fun expectedCallback(): PendingAuthCallback?
    fun markExpectedCallback(callback: PendingAuthCallback?)
    fun isVerifiedRecoveryPending(): Boolean
    fun markVerifiedRecoveryPending(pending: Boolean)
}
