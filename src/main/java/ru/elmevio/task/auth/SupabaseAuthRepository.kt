/*
 * Maps each repository call onto the shared Supabase client. Auth calls change the session that
 * sessionStatus and hasSession report, and profile reads go by the current user's id. The markers
 * live in a private SharedPreferences file, so they outlast the process. Deep-link codes are
 * exchanged on a scope the repository owns, while every other server call runs in the caller's
 * coroutine and lets library exceptions propagate.
 */
package ru.elmevio.task.auth

import android.app.Application
import android.content.Context
import android.content.Intent
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** AuthRepository on supabase-kt: Auth for the session, Postgrest for the profile, SharedPreferences for the markers. */
class SupabaseAuthRepository(application: Application) : AuthRepository {
    /**
     * Reading the provider's lazy client builds it if nothing has yet, so constructing the
     * repository creates the Supabase client.
     */
    private val client = SupabaseClientProvider.client
    private val auth = client.auth
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; nothing here cancels it, so
     * a started exchange keeps running after its caller is gone.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Values written here survive restarts until a setter clears them with null or false.
     */
    private val preferences = application.getSharedPreferences("supabase_auth_markers", Context.MODE_PRIVATE)

    override val sessionStatus: Flow<SessionStatus> = auth.sessionStatus

    override suspend fun awaitInitialization() = auth.awaitInitialization()

    /**
     * A synchronous check of the session the Auth plugin holds now, with no network call.
     */
    override fun hasSession(): Boolean = auth.currentSessionOrNull() != null

    override suspend fun signUp(email: String, password: String): SignUpResult {
        // The confirmation link leads to CONFIRM_URL. The returned user may be null, so the typed
        // e-mail serves as the fallback.
        val user = auth.signUpWith(Email, redirectUrl = CONFIRM_URL) {
            this.email = email
            this.password = password
        }
        // With confirmation off the server returns a session at once; otherwise only the user.
        return if (hasSession()) SignUpResult.SessionStarted
        else SignUpResult.ConfirmationRequired(user?.email ?: email)
    }

    /**
     * Success shows up through sessionStatus and hasSession; a rejected sign-in surfaces as the
     * exception the library throws.
     */
    override suspend fun signIn(email: String, password: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    override suspend fun requestPasswordRecovery(email: String) {
        // Recovery links lead to CALLBACK_URL, not the sign-up CONFIRM_URL.
        auth.resetPasswordForEmail(email, redirectUrl = CALLBACK_URL)
    }

    override suspend fun updatePassword(password: String) {
        auth.updateUser { this.password = password }
    }

    override suspend fun verifyEmailTokenHash(type: EmailTokenHashType, tokenHash: String) {
        when (type) {
            // Unlike EMAIL, a recovery verification keeps the returned session, and updatePassword
            // then works on that session.
            EmailTokenHashType.RECOVERY -> auth.verifyEmailOtp(type = OtpType.Email.RECOVERY, tokenHash = tokenHash)
            EmailTokenHashType.EMAIL -> {
                // Confirming an address does not sign in: the session the server returns is not
                // kept, and a session that was already here stays.
                val previous = auth.currentSessionOrNull()
                auth.verifyEmailOtp(type = OtpType.Email.EMAIL, tokenHash = tokenHash)
                if (previous != null) auth.importSession(previous) else auth.clearSession()
            }
        }
    }

    override fun handleDeepLink(intent: Intent, onConfirmed: () -> Unit, onFailed: (Throwable) -> Unit) {
        // With the PKCE flow set in SupabaseClientProvider, the link carries a code rather than
        // tokens.
        val code = intent.data?.getQueryParameter("code")
        // A missing or blank code is reported synchronously on the caller's thread, before any
        // coroutine starts.
        if (code.isNullOrBlank()) {
            onFailed(IllegalArgumentException("The link carries no code"))
            return
        }
        // onConfirmed and onFailed, when called from inside this launch, run on a Dispatchers.IO
        // thread.
        scope.launch {
            try {
                auth.exchangeCodeForSession(code)
            } catch (error: Throwable) {
                // Rethrowing lets cancellation end the coroutine, so it is not reported as a
                // failed link.
                if (error is CancellationException) throw error
                onFailed(error)
                return@launch
            }
            // Kept outside the try, so an exception thrown by onConfirmed is not reported through
            // onFailed.
            onConfirmed()
        }
    }

    override suspend fun fetchCurrentProfile(): SupabaseProfile {
        // error throws IllegalStateException when no user is signed in.
        val userId = auth.currentUserOrNull()?.id ?: error("No session for the profile")
        return client.from("profiles").select {
            filter { eq("id", userId) }
        }.decodeSingle<SupabaseProfile>()
    }

    override suspend fun completeProfile(input: ProfileInput): SupabaseProfile {
        client.postgrest.rpc("update_my_profile", buildJsonObject {
            put("new_surname", input.surname)
            put("new_phone", input.phone)
            put("new_birthday", input.birthday)
        })
        // Re-reads the row instead of decoding the RPC answer, so the result is what the table now
        // holds.
        return fetchCurrentProfile()
    }

    override suspend fun signOut() {
        auth.signOut()
    }

    override suspend fun clearLocalSessionAfterAccountDeletion() {
        // Only drops the locally held session; no request reaches the server.
        auth.clearSession()
    }

    override fun pendingEmail(): String? = preferences.getString(KEY_PENDING_EMAIL, null)

    override fun rememberPendingEmail(email: String?) {
        // apply writes in the background. A null e-mail removes the key, so pendingEmail then
        // returns null.
        preferences.edit().putString(KEY_PENDING_EMAIL, email).apply()
    }

    override fun expectedCallback(): PendingAuthCallback? =
        preferences.getString(KEY_EXPECTED_CALLBACK, null)?.let { runCatching { PendingAuthCallback.valueOf(it) }.getOrNull() }

    override fun markExpectedCallback(callback: PendingAuthCallback?) {
        preferences.edit().putString(KEY_EXPECTED_CALLBACK, callback?.name).apply()
    }

    override fun isVerifiedRecoveryPending(): Boolean = preferences.getBoolean(KEY_RECOVERY_PENDING, false)

    override fun markVerifiedRecoveryPending(pending: Boolean) {
        preferences.edit().putBoolean(KEY_RECOVERY_PENDING, pending).apply()
    }

    private companion object {
        const val CONFIRM_URL = "https://auth.tasks.example/auth/confirm"
        const val CALLBACK_URL = "https://auth.tasks.example/auth/callback"
        /**
         * Renaming a key leaves values stored under the old name unread.
         */
        const val KEY_PENDING_EMAIL = "pending_email"
        const val KEY_EXPECTED_CALLBACK = "expected_callback"
        const val KEY_RECOVERY_PENDING = "verified_recovery_pending"
    }
}
