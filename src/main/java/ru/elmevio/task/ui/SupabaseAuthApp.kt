package ru.elmevio.task.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.elmevio.task.auth.CredentialSource
import ru.elmevio.task.auth.SupabaseAuthScreen
import ru.elmevio.task.auth.SupabaseAuthUiState
import ru.elmevio.task.auth.SupabaseAuthViewModel
import ru.elmevio.task.invitation.InvitationViewModel
import ru.elmevio.task.notifications.NotificationPanelHost
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.team.TeamBootstrapViewModel

private typealias Texts = `ComposableSingletons$SupabaseAuthAppKt`

/**
 * The app's root: the sign-in screens of SupabaseAuthViewModel, app links, the Credential Manager,
 * and the signed-in screen once the profile is complete.
 */
@Composable
fun SupabaseAuthApp(appLinkIntent: Intent?, onAppLinkConsumed: (Intent) -> Unit) {
    val authViewModel: SupabaseAuthViewModel = viewModel()
    val invitationViewModel: InvitationViewModel = viewModel()
    val taskLinkViewModel: TaskLinkViewModel = viewModel()
    val authState by authViewModel.state.collectAsStateWithLifecycle()
    val emailConfirmationNotice by authViewModel.emailConfirmationNotice.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }
    val credentialMessage = remember { mutableStateOf<String?>(null) }
    val credentialRequestInProgress = remember { mutableStateOf(false) }
    val automaticCredentialRequestGate = remember { AutomaticCredentialRequestGate() }
    val notifications = remember(context) { NotificationRuntime.get(context) }
    // The signed-in user, once the profile is loaded.
    val userId = authState.profile?.id?.takeIf {
        authState.screen == SupabaseAuthScreen.PROFILE_ONBOARDING || authState.screen == SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING
    }

    // Each app link goes to the view model that owns its host, then is reported consumed.
    LaunchedEffect(appLinkIntent) {
        val intent = appLinkIntent ?: return@LaunchedEffect
        when {
            invitationViewModel.isInvitationIntent(intent) -> invitationViewModel.captureInvitationIntent(intent)
            taskLinkViewModel.isTaskIntent(intent) -> taskLinkViewModel.capture(intent)
            else -> authViewModel.handleAuthIntent(intent)
        }
        onAppLinkConsumed(intent)
    }
    LaunchedEffect(userId, authState.screen) {
        invitationViewModel.updateAuthContext(
            authenticated = userId != null,
            profileComplete = authState.screen == SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING,
            userId = userId,
        )
    }
    // The device's reminders follow the signed-in user.
    LaunchedEffect(userId) {
        if (userId != null) notifications.bind(userId)
    }
    LaunchedEffect(authViewModel) {
        authViewModel.credentialSaveRequests.collect(CredentialSaveCollector(this, credentialManager, context))
    }
    LaunchedEffect(authViewModel) {
        authViewModel.credentialClearRequests.collect(CredentialClearCollector(this, credentialManager))
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, authViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                authViewModel.onReturnFromBackground()
                invitationViewModel.onReturnFromBackground()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposeResult(lifecycleOwner, observer)
    }

    // An explicit request always asks and ends the automatic one; the automatic one (a press on
    // the login form, or the network coming up on it) asks only once.
    val requestSaved: (Boolean) -> Unit = { explicit ->
        if (explicit) automaticCredentialRequestGate.markAttempted()
        if (!credentialRequestInProgress.value) {
            credentialRequestInProgress.value = true
            scope.launch {
                requestSavedAccount(
                    onUseSavedAccount = { retrieveSavedPasswordCredential(credentialManager, context) },
                    onSavedCredentialLogin = { email, password ->
                        authViewModel.signIn(email, password, CredentialSource.SAVED_CREDENTIAL)
                    },
                    explicit = explicit,
                    credentialMessage = credentialMessage,
                    credentialRequestInProgress = credentialRequestInProgress,
                )
            }
        }
    }
    val requestSavedOnPress: (Boolean) -> Unit = { explicit ->
        if (automaticCredentialRequestGate.tryAcquire()) requestSaved(explicit)
    }
    val autoLoginPhase = remember { mutableStateOf(SavedAccountAutoLoginPhase.WAITING_FOR_NETWORK) }
    val localActors = remember { mutableStateOf(emptyList<LocalActorState>()) }
    val connectivityCallback by rememberUpdatedState(
        SupabaseAuthAppKtExternalSyntheticLambda33(
            authState = authState,
            gate = automaticCredentialRequestGate,
            scope = scope,
            firstState = autoLoginPhase,
            onAction = { requestSaved(false) },
            onLaunch = { _, _ -> },
            secondState = localActors,
        )
    )
    DisposableEffect(context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { scope.launch { connectivityCallback(true) } }
            override fun onLost(network: Network) { scope.launch { connectivityCallback(false) } }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        onDispose { connectivity.unregisterNetworkCallback(callback) }
    }
    // The device stops receiving this user's reminders before the session ends.
    val signOut: () -> Unit = {
        scope.launch {
            notifications.beforeSignOut()
            authViewModel.signOut()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (authState.screen) {
            // The one place where a signed-in user with a complete profile enters the app.
            SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING -> {
                SupabaseTeamApp(
                    viewModel<TeamBootstrapViewModel>(key = "team-${authState.profile?.id}"),
                    signOut,
                    authViewModel::completeAccountDeletion,
                )
                NotificationPanelHost(notifications)
            }
            else -> AuthScreens(authViewModel, authState, credentialMessage, requestSaved, requestSavedOnPress, signOut)
        }
    }

    emailConfirmationNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = dismissEmailConfirmationNoticeAction(authViewModel),
            confirmButton = {
                TextButton(onClick = dismissEmailConfirmationNoticeAction(authViewModel), content = Texts.`lambda$269191844`)
            },
            title = Texts.`lambda$156933117`,
            text = { Text(notice) },
        )
    }
}

@Composable
private fun AuthScreens(
    authViewModel: SupabaseAuthViewModel,
    state: SupabaseAuthUiState,
    credentialMessage: MutableState<String?>,
    requestSaved: (Boolean) -> Unit,
    requestSavedOnPress: (Boolean) -> Unit,
    signOut: () -> Unit,
) {
    var email by rememberSaveable(state.screen) { mutableStateOf(state.emailHint) }
    var password by rememberSaveable(state.screen) { mutableStateOf("") }
    var confirmation by rememberSaveable(state.screen) { mutableStateOf("") }
    var surname by rememberSaveable { mutableStateOf(state.profile?.surname.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(state.profile?.phone.orEmpty()) }
    var birthday by rememberSaveable { mutableStateOf(state.profile?.birthday.orEmpty()) }
    val enabled = !state.isBusy

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (state.screen) {
            SupabaseAuthScreen.LOADING -> {
                CircularProgressIndicator()
                Text("Загрузка…")
            }
            SupabaseAuthScreen.CONFIGURATION_REQUIRED -> Text("Настройка приложения", style = MaterialTheme.typography.headlineSmall)
            SupabaseAuthScreen.LOGIN -> {
                Text("Вход", style = MaterialTheme.typography.headlineSmall)
                Column(modifier = Modifier.pointerInput(Unit, LoginScreenGestureHandler12(requestSavedOnPress))) {
                    TextField("Email", email) { email = it }
                }
                Column(modifier = Modifier.pointerInput(Unit, LoginScreenGestureHandler14(requestSavedOnPress))) {
                    TextField("Пароль", password, secret = true) { password = it }
                }
                Button(onClick = { authViewModel.signIn(email, password) }, enabled = enabled) {
                    Text(if (state.isBusy) "Вход…" else "Войти")
                }
                TextButton(onClick = { requestSaved(true) }, enabled = enabled, content = Texts.`lambda$_2058192515`)
                credentialMessage.value?.let { Text(it) }
                TextButton(onClick = authViewModel::showRecoveryRequest, enabled = enabled, content = Texts.`lambda$1809505052`)
                TextButton(onClick = authViewModel::showRegistration, enabled = enabled, content = Texts.`lambda$_437841132`)
            }
            SupabaseAuthScreen.REGISTER -> {
                Text("Регистрация", style = MaterialTheme.typography.headlineSmall)
                TextField("Email", email) { email = it }
                TextField("Пароль", password, secret = true) { password = it }
                TextField("Повторите пароль", confirmation, secret = true) { confirmation = it }
                Button(onClick = { authViewModel.signUp(email, password, confirmation) }, enabled = enabled) {
                    Text(if (state.isBusy) "Регистрация…" else "Зарегистрироваться")
                }
                TextButton(onClick = { authViewModel.showLogin() }, enabled = enabled, content = Texts.`lambda$1156372455`)
            }
            SupabaseAuthScreen.CHECK_EMAIL -> {
                Text("Проверьте почту", style = MaterialTheme.typography.headlineSmall)
                Text("Мы отправили письмо на ${state.emailHint}. Откройте ссылку из письма, затем войдите.")
                TextButton(onClick = { authViewModel.showLogin() }, content = Texts.`lambda$_1265262268`)
            }
            SupabaseAuthScreen.RECOVERY_REQUEST -> {
                Text("Восстановление пароля", style = MaterialTheme.typography.headlineSmall)
                TextField("Email", email) { email = it }
                Button(onClick = { authViewModel.requestPasswordRecovery(email) }, enabled = enabled) {
                    Text(if (state.isBusy) "Отправка…" else "Отправить ссылку")
                }
                TextButton(onClick = { authViewModel.showLogin() }, enabled = enabled, content = Texts.`lambda$1285814355`)
            }
            SupabaseAuthScreen.RECOVERY_EMAIL_SENT -> {
                Text("Проверьте почту", style = MaterialTheme.typography.headlineSmall)
                Text("Ссылка для восстановления пароля отправлена. Откройте её на этом устройстве.")
                TextButton(onClick = { authViewModel.showLogin() }, content = Texts.`lambda$517628170`)
            }
            SupabaseAuthScreen.NEW_PASSWORD -> {
                Text("Новый пароль", style = MaterialTheme.typography.headlineSmall)
                TextField("Пароль", password, secret = true) { password = it }
                TextField("Повторите пароль", confirmation, secret = true) { confirmation = it }
                Button(onClick = { authViewModel.updatePassword(password, confirmation) }, enabled = enabled) {
                    Text(if (state.isBusy) "Сохранение…" else "Сохранить пароль")
                }
                TextButton(onClick = signOut, enabled = enabled, content = Texts.`lambda$1570943472`)
            }
            SupabaseAuthScreen.PROFILE_ONBOARDING -> {
                Text("Профиль", style = MaterialTheme.typography.headlineSmall)
                TextField("Фамилия", surname) { surname = it }
                TextField("Телефон", phone) { phone = it }
                TextField("Дата рождения (ГГГГ-ММ-ДД)", birthday) { birthday = it }
                Button(onClick = { authViewModel.completeProfile(surname, phone, birthday) }, enabled = enabled) {
                    Text(if (state.isBusy) "Сохранение…" else "Сохранить профиль")
                }
                TextButton(onClick = signOut, enabled = enabled, content = Texts.`lambda$1939665619`)
            }
            SupabaseAuthScreen.SESSION_ERROR -> {
                Text("Не удалось войти", style = MaterialTheme.typography.headlineSmall)
                Button(onClick = authViewModel::retrySessionRestore, enabled = enabled, content = Texts.`lambda$_48393911`)
                TextButton(onClick = signOut, enabled = enabled, content = Texts.`lambda$411047761`)
            }
            SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING -> Unit
        }
        state.message?.let { Text(it) }
    }
}

@Composable
private fun TextField(label: String, value: String, secret: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
