/*
 * Drives the sign-in flow for a Supabase-backed app: it validates form input, calls
 * AuthRepository, and publishes the screen to show as one SupabaseAuthUiState, replacing it as
 * each step finishes. User actions pass through launchAction, which lets only one run at a time
 * through the isBusy flag and sends failures to handleFailure. Session restore, the session-status
 * observer and incoming auth links all end in routeAuthenticatedUser, which picks a screen from
 * the fetched profile. Markers stored in the repository (expected callback, verified recovery,
 * pending email) carry a sign-up or recovery across app restarts. One-shot requests to save or
 * clear stored credentials, and email-link notices, go out on separate flows.
 */
package ru.elmevio.task.auth

import android.app.Application
import android.content.Intent
import android.util.Log
import io.github.jan.supabase.auth.status.SessionStatus
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthSessionMissingException
import io.github.jan.supabase.auth.exception.AuthWeakPasswordException
import io.github.jan.supabase.auth.exception.TokenExpiredException
import io.github.jan.supabase.exceptions.HttpRequestException
import java.io.IOException
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns Supabase authentication presentation state and every authentication side effect.
 */
class SupabaseAuthViewModel(
    application: Application,
    private val repository: AuthRepository?
) : AndroidViewModel(application) {
    /**
     * Most transitions build a fresh SupabaseAuthUiState, so message, hint and profile reset. Only
     * showMessage, handleFailure, launchAction and the refresh-failure branch copy the current
     * state and keep its screen.
     */
    private val _state = MutableStateFlow(SupabaseAuthUiState())
    val state: StateFlow<SupabaseAuthUiState> = _state.asStateFlow()

    /**
     * With replay 0, an emission made while nothing collects is dropped. The one extra slot lets
     * the tryEmit in signIn go through when a collector is one item behind.
     */
    private val _credentialSaveRequests = MutableSharedFlow<CredentialSaveRequest>(extraBufferCapacity = 1)
    val credentialSaveRequests = _credentialSaveRequests.asSharedFlow()

    /**
     * Emitted after sign-out and after an account deletion so the UI can drop saved credentials.
     */
    private val _credentialClearRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val credentialClearRequests: SharedFlow<Unit> = _credentialClearRequests.asSharedFlow()
    /**
     * Kept apart from the main state so the result of an email-confirmation link never changes the
     * current screen. A null value means no notice is shown.
     */
    private val _emailConfirmationNotice = MutableStateFlow<String?>(null)
    val emailConfirmationNotice = _emailConfirmationNotice.asStateFlow()

    /**
     * Cancelled when a restore restarts or an auth link takes over. This stops a late restore
     * result from overwriting the link's outcome.
     */
    private var sessionRestoreJob: Job? = null
    /**
     * Lets handleAuthIntent ignore a repeated confirmation link while a verification is still
     * running.
     */
    private var emailConfirmationJob: Job? = null

    /**
     * Leaves the repository null when the client is not configured. Every public action then
     * returns early, and init shows the configuration screen.
     */
    constructor(application: Application) : this(
        application,
        if (SupabaseClientProvider.isConfigured()) SupabaseAuthRepository(application) else null
    )

    init {
        if (repository == null) {
            // With no repository, nothing else runs, so this screen stays up for the ViewModel's
            // whole life.
            _state.value = SupabaseAuthUiState(
                screen = SupabaseAuthScreen.CONFIGURATION_REQUIRED,
                message = "Для Supabase не задан публичный ключ приложения."
            )
        } else {
            // The observer starts before the restore, so status changes made during initialization
            // are already collected.
            observeSession(repository)
            restoreSession()
        }
    }

    fun dismissEmailConfirmationNotice() { _emailConfirmationNotice.value = null }

    /**
     * By default it keeps the current email hint. The new state drops busy and profile.
     */
    fun showLogin(message: String? = null, emailHint: String = _state.value.emailHint) {
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.LOGIN, message = message, emailHint = emailHint)
    }

    fun showRegistration() {
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.REGISTER)
    }

    fun showRecoveryRequest() {
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.RECOVERY_REQUEST)
    }

    fun showProfileOnboarding() {
        // Does nothing until a profile has been loaded, because the onboarding screen needs one.
        val profile = _state.value.profile ?: return
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.PROFILE_ONBOARDING, profile = profile)
    }

    /**
     * A validation error is shown at once without going busy. A started session first emits the
     * save request, which suspends until buffered, then routes the user. Needed confirmation
     * stores the SIGNUP marker and the email, so a restart or a return from the background can
     * offer login with that email prefilled.
     */
    fun signUp(email: String, password: String, confirmation: String) {
        val normalisedEmail = email.trim()
        validateRegistration(normalisedEmail, password, confirmation)?.let { showMessage(it); return }
        val activeRepository = repository ?: return
        launchAction {
            when (val result = activeRepository.signUp(normalisedEmail, password)) {
                is SignUpResult.SessionStarted -> {
                    _credentialSaveRequests.emit(
                        CredentialSaveRequest(
                            email = normalisedEmail,
                            password = password,
                            source = CredentialSource.MANUAL
                        )
                    )
                    routeAuthenticatedUser(activeRepository, "Вы вошли в новый аккаунт.")
                }
                is SignUpResult.ConfirmationRequired -> {
                    // Read by restoreSession to choose the sign-up login prompt after a restart.
                    activeRepository.markExpectedCallback(PendingAuthCallback.SIGNUP)
                    activeRepository.rememberPendingEmail(result.email)
                    _state.value = SupabaseAuthUiState(
                        screen = SupabaseAuthScreen.CHECK_EMAIL,
                        emailHint = result.email
                    )
                }
            }
        }
    }

    /**
     * Stale sign-up or recovery markers are cleared only after signIn returns. A failed sign-in
     * therefore leaves them unchanged.
     */
    fun signIn(email: String, password: String, credentialSource: CredentialSource = CredentialSource.MANUAL) {
        val normalisedEmail = email.trim()
        validateLogin(normalisedEmail, password)?.let { showMessage(it); return }
        val activeRepository = repository ?: return
        launchAction {
            activeRepository.signIn(normalisedEmail, password)
            if (shouldOfferCredentialSave(credentialSource)) {
                // tryEmit does not suspend, so routing goes on even if the request is dropped.
                _credentialSaveRequests.tryEmit(
                    CredentialSaveRequest(normalisedEmail, password),
                )
            }
            activeRepository.markExpectedCallback(null)
            activeRepository.markVerifiedRecoveryPending(false)
            activeRepository.rememberPendingEmail(null)
            routeAuthenticatedUser(activeRepository, "С возвращением!")
        }
    }

    /**
     * The RECOVERY marker is set only after the request succeeds. handleAuthIntent accepts
     * non-confirm links only while this marker is set.
     */
    fun requestPasswordRecovery(email: String) {
        val normalisedEmail = email.trim()
        if (!looksLikeEmail(normalisedEmail)) {
            showMessage("Введите корректный email.")
            return
        }
        val activeRepository = repository ?: return
        launchAction {
            activeRepository.requestPasswordRecovery(normalisedEmail)
            activeRepository.markExpectedCallback(PendingAuthCallback.RECOVERY)
            _state.value = SupabaseAuthUiState(screen = SupabaseAuthScreen.RECOVERY_EMAIL_SENT)
        }
    }

    fun updatePassword(password: String, confirmation: String) {
        // Checked here as well as in launchAction so a validation message does not replace the
        // state of a running action.
        if (_state.value.isBusy) return
        PasswordPolicy.validationMessage(password, confirmation)?.let { showMessage(it); return }
        val activeRepository = repository ?: return
        // Only the failure category and the exception class name are logged, never the message.
        // The user text comes from passwordUpdateErrorMessage instead of mapAuthError.
        launchAction(failureMessage = { error ->
            val category = classifyAuthFailure(error)
            Log.w(
                AUTH_LOG_TAG,
                "Recovery password update failed: category=${category.name} exception=${error::class.simpleName.orEmpty()}"
            )
            passwordUpdateErrorMessage(category)
        }) {
            activeRepository.updatePassword(password)
            // The recovery is finished, so a later start no longer returns to the password form.
            activeRepository.markVerifiedRecoveryPending(false)
            activeRepository.markExpectedCallback(null)
            // Both markers are cleared before routing, so a routing failure cannot bring back the
            // password form on the next start.
            routeAfterPasswordUpdate(activeRepository)
        }
    }

    /**
     * Fields are trimmed first. A blank birthday becomes null and is allowed, and an empty phone
     * is allowed. Checks run in order and stop at the first message: an empty surname, a
     * 101-character surname, a 31-character phone, then a bad date.
     */
    fun completeProfile(surname: String, phone: String, birthday: String) {
        val cleanSurname = surname.trim()
        val cleanPhone = phone.trim()
        val cleanBirthday = birthday.trim().ifEmpty { null }
        if (cleanSurname.isEmpty()) {
            showMessage("Введите фамилию.")
            return
        }
        if (cleanSurname.length > MAX_SURNAME_LENGTH) {
            showMessage("Фамилия должна быть не длиннее $MAX_SURNAME_LENGTH символов.")
            return
        }
        if (cleanPhone.length > MAX_PHONE_LENGTH) {
            showMessage("Телефон должен быть не длиннее $MAX_PHONE_LENGTH символов.")
            return
        }
        // A null birthday gives null, which is not false, so it passes. Only a present value that
        // fails to parse is rejected.
        if (cleanBirthday?.let(::isValidDate) == false) {
            showMessage("Укажите дату в формате ГГГГ-ММ-ДД.")
            return
        }
        val activeRepository = repository ?: return
        launchAction {
            val profile = activeRepository.completeProfile(ProfileInput(cleanSurname, cleanPhone, cleanBirthday))
            // Set only after the save returns; a thrown error propagates to launchAction and leaves
            // the state untouched.
            _state.value = SupabaseAuthUiState(
                screen = SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING,
                message = "Профиль заполнен.",
                profile = profile
            )
        }
    }

    /**
     * The clear request goes out only after signOut returns. If signOut throws, credentials are
     * kept and the current screen shows the error.
     */
    fun signOut() {
        val activeRepository = repository ?: return
        launchAction {
            activeRepository.signOut()
            _credentialClearRequests.emit(Unit)
            _state.value = SupabaseAuthUiState(SupabaseAuthScreen.LOGIN, message = "Вы вышли из аккаунта.")
        }
    }

    /**
     * Clears the local session after account deletion and asks the UI to drop stored credentials.
     */
    fun completeAccountDeletion() {
        val activeRepository = repository ?: return
        // Not routed through launchAction, so it runs even while busy and never sets isBusy
        // itself.
        viewModelScope.launch {
            try {
                activeRepository.clearLocalSessionAfterAccountDeletion()
                _credentialClearRequests.emit(Unit)
                showLogin(message = "Аккаунт удалён.")
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the coroutine ends normally instead of being shown
                // as an error.
                if (throwable is CancellationException) throw throwable
                handleFailure(
                    throwable,
                    mapAuthError(throwable, "Аккаунт удалён, но не удалось очистить локальную сессию.")
                )
            }
        }
    }

    fun retrySessionRestore() {
        // Used from SESSION_ERROR, which handleFailure shows when a LOADING step fails.
        if (repository != null) restoreSession()
    }

    fun onReturnFromBackground() {
        // Acts only while the check-email screen is shown. Any other screen ignores returns from
        // the background.
        if (_state.value.screen != SupabaseAuthScreen.CHECK_EMAIL) return
        val activeRepository = repository ?: return
        // A session already present is routed as an ordinary sign-in. Otherwise login is offered
        // with the stored pending email, or the current hint when none is stored.
        if (activeRepository.hasSession()) {
            launchAction { routeAuthenticatedUser(activeRepository) }
        } else {
            val pendingEmail = activeRepository.pendingEmail().orEmpty()
            showLogin(
                message = "Если e-mail уже подтверждён на любом устройстве, войдите в тот же аккаунт.",
                emailHint = pendingEmail.ifBlank { _state.value.emailHint }
            )
        }
    }

    /**
     * Only VIEW intents with an https URL on the expected host are handled. Confirm links of type
     * email are verified in the background, and the result is reported only through the notice.
     * Other links are refused unless they use the confirm path or a recovery is expected. Accepted
     * links cancel the session restore, then take either the token-hash path or the PKCE code
     * path.
     */
    fun handleAuthIntent(intent: Intent) {
        val data = intent.data ?: return
        if (
            intent.action != Intent.ACTION_VIEW ||
            data.scheme != "https" ||
            data.host != "auth.tasks.example"
        ) {
            return
        }

        val activeRepository = repository ?: return
        if (data.path == AUTH_CONFIRM_PATH && data.getQueryParameter("type") == EMAIL_CALLBACK_TYPE) {
            val tokenHash = data.getQueryParameter("token_hash")
            if (tokenHash.isNullOrBlank()) {
                _emailConfirmationNotice.value = "Ссылка подтверждения недействительна."
                return
            }
            // A second tap during verification is ignored instead of verifying the same hash
            // twice.
            if (emailConfirmationJob?.isActive == true) return
            emailConfirmationJob = viewModelScope.launch {
                try {
                    // Waits for initialization so hasSession below reflects the restored session
                    // rather than a not-yet-loaded one.
                    activeRepository.awaitInitialization()
                    // Verification does not replace an already active session.
                    activeRepository.verifyEmailTokenHash(EmailTokenHashType.EMAIL, tokenHash)
                    _emailConfirmationNotice.value = if (activeRepository.hasSession()) {
                        "Email подтверждён. Текущий аккаунт сохранён. Для входа в другой аккаунт сначала самостоятельно выйдите из текущего, затем войдите по email и паролю."
                    } else {
                        "Email подтверждён. Войдите по email и паролю. Исходное приглашение сохранено."
                    }
                } catch (throwable: Throwable) {
                    if (throwable is CancellationException) throw throwable
                    _emailConfirmationNotice.value =
                        "Не удалось подтвердить email: проверьте сеть. Ссылка могла истечь или уже использоваться. Попробуйте обычный вход; при неподтверждённом email потребуется новое письмо. Текущий аккаунт не изменён."
                }
            }
            return
        }

        // Such a link is refused with a notice only. The screen, session and markers are left as
        // they are.
        if (data.path != AUTH_CONFIRM_PATH && activeRepository.expectedCallback() != PendingAuthCallback.RECOVERY) {
            _emailConfirmationNotice.value =
                "Эта ссылка не выполняет автоматический вход. Подтвердите email в браузере, " +
                    "затем войдите в нужный аккаунт обычным способом. Текущий аккаунт не изменён."
            return
        }
        // Cancelled so the restore cannot replace the LOADING state or the result this link
        // produces.
        sessionRestoreJob?.cancel()
        sessionRestoreJob = null

        // A confirm-path link that reaches this point does not carry type email, since those
        // returned above.
        if (data.path == AUTH_CONFIRM_PATH) {
            handleEmailTokenHashCallback(
                tokenHash = data.getQueryParameter("token_hash"),
                callbackType = data.getQueryParameter("type"),
                activeRepository = activeRepository
            )
            return
        }

        // Error parameters end the link flow at once. The marker is cleared so later links are
        // refused again.
        if (data.getQueryParameter("error") != null || data.getQueryParameter("error_code") != null) {
            activeRepository.markExpectedCallback(null)
            showLogin("Ссылка недействительна или устарела.")
            return
        }

        // The PKCE callback must carry an authorization code.
        val authorizationCode = data.getQueryParameter("code")
        if (authorizationCode.isNullOrBlank()) {
            showLogin("Не удалось обработать ссылку из письма.")
            return
        }

        // While busy, launchAction refuses other actions until a callback writes a new state.
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.LOADING, isBusy = true)
        // The callbacks are plain lambdas, so each one launches on viewModelScope to call suspend
        // functions. The RECOVERY marker is kept on confirmation until updatePassword clears it. A
        // routing error goes to handleFailure, which turns LOADING into SESSION_ERROR.
        activeRepository.handleDeepLink(
            intent = intent,
            onConfirmed = {
                viewModelScope.launch {
                    val expectedCallback = activeRepository.expectedCallback()
                    if (expectedCallback == PendingAuthCallback.RECOVERY) {
                        // Persisted so restoreSession returns to the password form if the app
                        // restarts before the new password is saved.
                        activeRepository.markVerifiedRecoveryPending(true)
                        _state.value = SupabaseAuthUiState(screen = SupabaseAuthScreen.NEW_PASSWORD)
                        return@launch
                    }
                    activeRepository.markExpectedCallback(null)
                    activeRepository.markVerifiedRecoveryPending(false)
                    try {
                        routeAuthenticatedUser(activeRepository)
                    } catch (error: Throwable) {
                        handleFailure(error)
                    }
                }
            },
            onFailed = { error ->
                viewModelScope.launch {
                    activeRepository.markExpectedCallback(null)
                    handleFailure(error, mapAuthError(error, "Ссылка недействительна или устарела."))
                }
            }
        )
    }

    /**
     * Checks the hash and maps the type before going busy. An unknown or missing value sends the
     * user to login with a message.
     */
    private fun handleEmailTokenHashCallback(
        tokenHash: String?,
        callbackType: String?,
        activeRepository: AuthRepository
    ) {
        if (tokenHash.isNullOrBlank()) {
            showLogin("В ссылке отсутствует код подтверждения.")
            return
        }

        val type = when (callbackType) {
            EMAIL_CALLBACK_TYPE -> EmailTokenHashType.EMAIL
            RECOVERY_CALLBACK_TYPE -> EmailTokenHashType.RECOVERY
            else -> {
                showLogin("Тип ссылки подтверждения не поддерживается.")
                return
            }
        }

        // Cleared before verifying, so the marker is gone whether verification succeeds or fails.
        activeRepository.markExpectedCallback(null)
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.LOADING, isBusy = true)
        viewModelScope.launch {
            try {
                activeRepository.verifyEmailTokenHash(type, tokenHash)
                when (type) {
                    EmailTokenHashType.EMAIL -> {
                        activeRepository.markExpectedCallback(null)
                        activeRepository.markVerifiedRecoveryPending(false)
                        activeRepository.rememberPendingEmail(null)
                        routeAuthenticatedUser(activeRepository)
                    }
                    EmailTokenHashType.RECOVERY -> {
                        activeRepository.markVerifiedRecoveryPending(true)
                        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.NEW_PASSWORD)
                    }
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A failed verification goes to login rather than SESSION_ERROR, with a mapped
                // message or the link-invalid default.
                showLogin(mapAuthError(error, "Ссылка недействительна или устарела."))
            }
        }
    }

    /**
     * Shows LOADING, then decides after initialization. With a session, a pending verified
     * recovery reopens NEW_PASSWORD and anything else is routed. Without one, a stored SIGNUP
     * marker gives login with the pending email; for example, an app closed on the check-email
     * screen reopens there. All other cases get plain login.
     */
    private fun restoreSession() {
        val activeRepository = repository ?: return
        _state.value = SupabaseAuthUiState(SupabaseAuthScreen.LOADING, isBusy = true)
        sessionRestoreJob?.cancel()
        sessionRestoreJob = viewModelScope.launch {
            try {
                activeRepository.awaitInitialization()
                Log.d("ElmevioAuthState", "restore initialized localSession=${activeRepository.hasSession()}")
                when {
                    activeRepository.hasSession() -> {
                        if (activeRepository.isVerifiedRecoveryPending()) {
                            _state.value = SupabaseAuthUiState(
                                screen = SupabaseAuthScreen.NEW_PASSWORD,
                            )
                        } else {
                            routeAuthenticatedUser(activeRepository)
                        }
                    }
                    activeRepository.expectedCallback() == PendingAuthCallback.SIGNUP -> {
                        showLogin(
                            message = "Если e-mail уже подтверждён, войдите в аккаунт.",
                            emailHint = activeRepository.pendingEmail().orEmpty(),
                        )
                    }
                    else -> showLogin()
                }
            } catch (error: Throwable) {
                // handleFailure turns LOADING into SESSION_ERROR, from which retrySessionRestore
                // can start again.
                handleFailure(error)
            }
        }
    }

    /**
     * Collects for the ViewModel's lifetime. Only the two cases below change state; every other
     * status is logged and ignored.
     */
    private fun observeSession(activeRepository: AuthRepository) {
        viewModelScope.launch {
            activeRepository.sessionStatus.collect { status ->
                Log.d(
                    "ElmevioAuthState",
                    "status=${status::class.simpleName} localSession=${activeRepository.hasSession()} screen=${_state.value.screen}",
                )
                when {
                    // A session lost on an authenticated screen sends the user back to the login
                    // screen; elsewhere NotAuthenticated is ignored.
                    status is SessionStatus.NotAuthenticated && _state.value.screen in AUTHENTICATED_SCREENS -> {
                        // Screens outside AUTHENTICATED_SCREENS, such as LOGIN or CHECK_EMAIL, are
                        // not touched by a lost session.
                        showLogin("Сессия завершена. Войдите снова.")
                    }
                    // A failed refresh keeps the user on the current screen and only shows an error
                    status is SessionStatus.RefreshFailure &&
                        AuthSessionPolicy.shouldKeepAuthenticatedUi(
                            hasLocalSession = activeRepository.hasSession(),
                            isRefreshFailure = true,
                        ) -> {
                        // Runs only when shouldKeepAuthenticatedUi returns true for a refresh
                        // failure with the current local-session flag.
                        _state.value = _state.value.copy(
                            isBusy = false,
                            message = "Не удалось обновить сессию. Проверьте интернет.",
                        )
                    }
                }
            }
        }
    }

    /**
     * Any exception from fetching the profile propagates to the caller's own handling. A profile
     * with deletedAt set clears the local session and credentials instead of routing. A blank
     * surname leads to onboarding; any other value leads to the business-migration screen.
     */
    private suspend fun routeAuthenticatedUser(
        activeRepository: AuthRepository,
        successMessage: String? = null
    ) {
        val profile = activeRepository.fetchCurrentProfile()
        if (profile.deletedAt != null) {
            activeRepository.clearLocalSessionAfterAccountDeletion()
            _credentialClearRequests.emit(Unit)
            showLogin("Аккаунт удалён.")
            return
        }
        _state.value = if (profile.surname.isNullOrBlank()) {
            SupabaseAuthUiState(
                screen = SupabaseAuthScreen.PROFILE_ONBOARDING,
                profile = profile,
                message = successMessage
            )
        } else {
            SupabaseAuthUiState(
                screen = SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING,
                profile = profile,
                message = successMessage
            )
        }
    }

    /**
     * Without a session, it goes straight to login. With one, a routing failure keeps the error
     * screen only while the session is still present and the error is not a session error. For
     * example, a network error gives SESSION_ERROR with "Пароль обновлён. Не удалось загрузить
     * профиль.".
     */
    private suspend fun routeAfterPasswordUpdate(activeRepository: AuthRepository) {
        val successMessage = "Пароль обновлён."
        // Without a session the user has to sign in with the new password.
        if (activeRepository.hasSession().not()) {
            showLogin("Пароль обновлён. Войдите с новым паролем.")
            return
        }
        try {
            routeAuthenticatedUser(activeRepository, successMessage)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            val category = classifyAuthFailure(error)
            Log.w(
                AUTH_LOG_TAG,
                "Post-password-update routing failed: category=${category.name} exception=${error::class.simpleName.orEmpty()}"
            )
            // A still valid session only failed to load the profile; otherwise the user signs in again.
            if (activeRepository.hasSession() && category != AuthFailureCategory.SESSION_INVALID) {
                _state.value = SupabaseAuthUiState(
                    screen = SupabaseAuthScreen.SESSION_ERROR,
                    message = "$successMessage Не удалось загрузить профиль."
                )
            } else {
                showLogin("$successMessage Войдите с новым паролем.")
            }
        }
    }

    /**
     * A call made while busy is dropped silently. isBusy is cleared only by the state the action
     * writes or by handleFailure; launchAction does not reset it on success.
     */
    private fun launchAction(
        failureMessage: (Throwable) -> String = ::mapAuthError,
        action: suspend () -> Unit
    ) {
        if (_state.value.isBusy) return
        _state.value = _state.value.copy(isBusy = true, message = null)
        viewModelScope.launch {
            try {
                action()
            } catch (error: Throwable) {
                // Cancellation propagates; any other failure goes to handleFailure with the caller's
                // message.
                if (error is CancellationException) throw error
                handleFailure(error, failureMessage(error))
            }
        }
    }

    private fun handleFailure(error: Throwable, message: String = mapAuthError(error)) {
        // Cancellation is rethrown so a cancelled coroutine is not shown as an error.
        if (error is CancellationException) throw error
        // A failure during LOADING has no form to return to, so it shows SESSION_ERROR. Elsewhere
        // the current screen stays with the message.
        val screen = if (_state.value.screen == SupabaseAuthScreen.LOADING) {
            SupabaseAuthScreen.SESSION_ERROR
        } else {
            _state.value.screen
        }
        _state.value = _state.value.copy(screen = screen, isBusy = false, message = message)
    }

    private fun showMessage(message: String) {
        // Keeps the current screen and clears busy, so the user can fix the input and retry.
        _state.value = _state.value.copy(isBusy = false, message = message)
    }

    private fun validateLogin(email: String, password: String): String? = when {
        !looksLikeEmail(email) -> "Введите корректный email."
        password.isEmpty() -> "Введите пароль."
        else -> null
    }

    private fun validateRegistration(
        email: String,
        password: String,
        confirmPassword: String
    ): String? = when {
        !looksLikeEmail(email) -> "Введите корректный email."
        else -> PasswordPolicy.validationMessage(password, confirmPassword)
    }

    private fun looksLikeEmail(email: String): Boolean =
        email.contains('@') && email.substringAfter('@').contains('.') && !email.contains(' ')

    /**
     * Uses the ISO yyyy-MM-dd form. An impossible day, such as the 31st in a 30-day month, fails
     * to parse and is rejected.
     */
    private fun isValidDate(value: String): Boolean =
        runCatching { LocalDate.parse(value) }.isSuccess

    /**
     * SAME_PASSWORD, SESSION_INVALID and UNKNOWN have no text here and fall back to
     * defaultMessage.
     */
    private fun mapAuthError(
        throwable: Throwable,
        defaultMessage: String = "Не удалось выполнить операцию. Повторите попытку."
    ): String = when (classifyAuthFailure(throwable)) {
        AuthFailureCategory.NETWORK -> "Нет соединения с сервером. Проверьте интернет."
        AuthFailureCategory.INVALID_CREDENTIALS -> "Неверный email или пароль."
        AuthFailureCategory.EMAIL_NOT_CONFIRMED -> "Подтвердите email по ссылке из письма."
        AuthFailureCategory.USER_ALREADY_EXISTS -> "Пользователь с таким email уже зарегистрирован."
        AuthFailureCategory.WEAK_PASSWORD -> "Выберите более надёжный пароль."
        AuthFailureCategory.INVALID_EMAIL -> "Введите корректный email."
        AuthFailureCategory.PROFILE_INCOMPLETE -> "Сначала заполните профиль."
        AuthFailureCategory.PROFILE_ERROR -> "Не удалось загрузить профиль. Повторите попытку."
        else -> defaultMessage
    }

    /**
     * Categories without a case, such as INVALID_CREDENTIALS, get the generic failure text.
     */
    private fun passwordUpdateErrorMessage(category: AuthFailureCategory): String = when (category) {
        AuthFailureCategory.NETWORK ->
            "Нет соединения с сервером. Проверьте интернет и повторите попытку."
        AuthFailureCategory.WEAK_PASSWORD ->
            "Пароль не соответствует требованиям безопасности. Выберите другой пароль."
        AuthFailureCategory.SAME_PASSWORD -> "Новый пароль должен отличаться от текущего."
        AuthFailureCategory.SESSION_INVALID ->
            "Сессия восстановления истекла. Запросите новую ссылку."
        else -> "Не удалось изменить пароль. Повторите попытку."
    }

    /** Sorts a failure by its error code first and by its class name and message otherwise. */
    private fun classifyAuthFailure(throwable: Throwable): AuthFailureCategory {
        // The first match wins, and network checks come before any error code. For example, an
        // AuthRestException whose message contains "timeout" becomes NETWORK. The text joins the
        // class simple name and message in lower case, so "connect" also matches "connection". A
        // class name containing "Profile" reaches PROFILE_ERROR unless an earlier case matched.
        val errorCode = (throwable as? AuthRestException)?.errorCode
        val text = "${throwable::class.simpleName.orEmpty()} ${throwable.message.orEmpty()}".lowercase(Locale.ROOT)
        return when {
            throwable is HttpRequestException || throwable is IOException ||
                text.contains("timeout") || text.contains("connect") || text.contains("network") ||
                text.contains("unresolvedaddress") || text.contains("httprequestexception") ->
                AuthFailureCategory.NETWORK
            throwable is AuthWeakPasswordException || errorCode == AuthErrorCode.WeakPassword ->
                AuthFailureCategory.WEAK_PASSWORD
            errorCode == AuthErrorCode.SamePassword -> AuthFailureCategory.SAME_PASSWORD
            throwable is AuthSessionMissingException || throwable is TokenExpiredException ||
                errorCode in SESSION_ERROR_CODES -> AuthFailureCategory.SESSION_INVALID
            errorCode == AuthErrorCode.InvalidCredentials ||
                text.contains("invalid_credentials") || text.contains("invalid login") ->
                AuthFailureCategory.INVALID_CREDENTIALS
            errorCode == AuthErrorCode.EmailNotConfirmed ||
                text.contains("email_not_confirmed") || text.contains("email not confirmed") ->
                AuthFailureCategory.EMAIL_NOT_CONFIRMED
            errorCode == AuthErrorCode.UserAlreadyExists ||
                text.contains("user_already_exists") || text.contains("already registered") ->
                AuthFailureCategory.USER_ALREADY_EXISTS
            errorCode == AuthErrorCode.EmailAddressInvalid ||
                (text.contains("invalid") && text.contains("email")) -> AuthFailureCategory.INVALID_EMAIL
            text.contains("profile_incomplete") -> AuthFailureCategory.PROFILE_INCOMPLETE
            text.contains("postgrest") || text.contains("profile") -> AuthFailureCategory.PROFILE_ERROR
            else -> AuthFailureCategory.UNKNOWN
        }
    }

    /**
     * Internal classification shared by mapAuthError, passwordUpdateErrorMessage and
     * routeAfterPasswordUpdate.
     */
    private enum class AuthFailureCategory {
        NETWORK,
        INVALID_CREDENTIALS,
        EMAIL_NOT_CONFIRMED,
        USER_ALREADY_EXISTS,
        WEAK_PASSWORD,
        SAME_PASSWORD,
        SESSION_INVALID,
        INVALID_EMAIL,
        PROFILE_INCOMPLETE,
        PROFILE_ERROR,
        UNKNOWN
    }

    private companion object {
        const val EMAIL_CALLBACK_TYPE = "email"
        const val RECOVERY_CALLBACK_TYPE = "recovery"
        /**
         * Path that marks token-hash links; any other path is treated as a PKCE code callback.
         */
        const val AUTH_CONFIRM_PATH = "/auth/confirm"
        const val AUTH_LOG_TAG = "TaskSupabaseAuth"
        const val MAX_SURNAME_LENGTH = 100
        const val MAX_PHONE_LENGTH = 30

        /**
         * Error codes that mean the session can no longer be used. routeAfterPasswordUpdate sends
         * these to login instead of SESSION_ERROR.
         */
        val SESSION_ERROR_CODES = setOf(
            AuthErrorCode.SessionNotFound,
            AuthErrorCode.SessionExpired,
            AuthErrorCode.RefreshTokenNotFound,
            AuthErrorCode.RefreshTokenAlreadyUsed,
            AuthErrorCode.BadJwt,
            AuthErrorCode.NoAuthorization,
            AuthErrorCode.ReauthenticationNeeded,
            AuthErrorCode.ReauthenticationNotValid
        )

        /**
         * The only screens that return to login when the observer reports NotAuthenticated.
         */
        val AUTHENTICATED_SCREENS = setOf(
            SupabaseAuthScreen.NEW_PASSWORD,
            SupabaseAuthScreen.PROFILE_ONBOARDING,
            SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING
        )
    }
}
