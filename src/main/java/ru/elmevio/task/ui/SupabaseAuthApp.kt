/*
 * Builds the root screen from three view models. Auth state picks the sign-in form or the team app
 * to show, invitation state feeds a panel kept above it, and incoming app links go to whichever
 * model claims them. Saved password credentials flow both ways through the Credential Manager: the
 * auth model's save and clear requests are collected here, while field presses, an explicit button
 * and the network coming up can ask for a saved account to sign in with. Lifecycle starts and
 * connectivity changes reach the models through observers that disposable effects register and
 * remove. The reminder runtime is bound to the signed-in user and is called before sign-out.
 */
package ru.elmevio.task.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
import ru.elmevio.task.invitation.InvitationFlowState
import ru.elmevio.task.invitation.InvitationViewModel
import ru.elmevio.task.notifications.NotificationPanelHost
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.model.Task
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamBootstrapViewModel
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.viewmodel.TaskPermissions

/**
 * Each Texts member is passed where Compose expects a composable slot, such as a button's content
 * or a dialog's title, so the labels are supplied as ready-made composable lambdas rather than as
 * strings.
 */
private typealias Texts = SupabaseAuthAppSlots

/**
 * The app's root: the sign-in screens of SupabaseAuthViewModel, app links, the Credential Manager,
 * and the signed-in screen once the profile is complete.
 */
@Composable
fun SupabaseAuthApp(appLinkIntent: Intent?, onAppLinkConsumed: (Intent) -> Unit) {
    // viewModel() ties these three instances to the current ViewModelStoreOwner, so recompositions
    // and configuration changes get the same objects back instead of new ones.
    val authViewModel: SupabaseAuthViewModel = viewModel()
    val invitationViewModel: InvitationViewModel = viewModel()
    val taskLinkViewModel: TaskLinkViewModel = viewModel()
    // collectAsStateWithLifecycle reads each flow only while the lifecycle is at least STARTED,
    // and every new value recomposes the parts of this function that read it.
    val authState by authViewModel.state.collectAsStateWithLifecycle()
    val invitationState by invitationViewModel.state.collectAsStateWithLifecycle()
    val emailConfirmationNotice by authViewModel.emailConfirmationNotice.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a different context builds a fresh CredentialManager while ordinary
    // recompositions reuse the existing one.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Plain remember keeps these across recompositions but not across a recreated activity, so the
    // message, the in-progress flag and the automatic gate all start fresh after recreation.
    val credentialMessage = remember { mutableStateOf<String?>(null) }
    val credentialRequestInProgress = remember { mutableStateOf(false) }
    val automaticCredentialRequestGate = remember { AutomaticCredentialRequestGate() }
    val notifications = remember(context) { NotificationRuntime.get(context) }
    // The signed-in user, once the profile is loaded.
    val userId = authState.profile?.id?.takeIf {
        // Only these two screens count as signed in. For example, a profile still held in state
        // while the screen is NEW_PASSWORD or SESSION_ERROR gives a null userId.
        authState.screen == SupabaseAuthScreen.PROFILE_ONBOARDING || authState.screen == SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING
    }

    // Each app link goes to the view model that owns its host, then is reported consumed.
    LaunchedEffect(appLinkIntent) {
        // A null intent ends the effect early, so onAppLinkConsumed is not called for it; the
        // effect reruns only when a different intent object arrives.
        val intent = appLinkIntent ?: return@LaunchedEffect
        // The order decides ownership: the invitation model is asked first, then the task link
        // model, and any intent that neither claims is treated as an auth link.
        when {
            invitationViewModel.isInvitationIntent(intent) -> invitationViewModel.captureInvitationIntent(intent)
            taskLinkViewModel.isTaskIntent(intent) -> taskLinkViewModel.capture(intent)
            else -> authViewModel.handleAuthIntent(intent)
        }
        // Runs after the owning model has received the intent, whichever branch took it.
        onAppLinkConsumed(intent)
    }
    // Reruns whenever the user id or the screen changes. For example, a user on PROFILE_ONBOARDING
    // gives authenticated true and profileComplete false. Reaching BUSINESS_MIGRATION_PENDING
    // flips profileComplete to true, and returning to LOGIN sends false, false and a null id.
    LaunchedEffect(userId, authState.screen) {
        invitationViewModel.updateAuthContext(
            authenticated = userId != null,
            profileComplete = authState.screen == SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING,
            userId = userId,
        )
    }
    // The device's reminders follow the signed-in user.
    LaunchedEffect(userId) {
        // Binds each new non-null id. When the id turns null nothing is called here; beforeSignOut
        // is called only from signOut below.
        if (userId != null) notifications.bind(userId)
    }
    // Save requests and clear requests each get their own effect. collect does not return while
    // its flow is active, so a single coroutine would never reach a second collect. The effect's
    // own scope is handed to the collector, and both effects restart only if authViewModel
    // changes.
    LaunchedEffect(authViewModel) {
        authViewModel.credentialSaveRequests.collect(CredentialSaveCollector(this, credentialManager, context))
    }
    LaunchedEffect(authViewModel) {
        authViewModel.credentialClearRequests.collect(CredentialClearCollector(this, credentialManager))
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is added when the effect starts. The returned ObserverDisposeResult is what
    // Compose disposes when lifecycleOwner or authViewModel changes or when this composable
    // leaves.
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
            // The flag is raised before the coroutine is launched, so a tap or network event that
            // arrives while a request is still running is dropped instead of starting a second
            // one. The flag itself is handed to requestSavedAccount together with
            // credentialMessage.
            credentialRequestInProgress.value = true
            scope.launch {
                // Retrieval and sign-in are passed as lambdas, so a credential found through the
                // Credential Manager signs in marked SAVED_CREDENTIAL, unlike the login button's
                // plain signIn call.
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
    // Presses on the email and password fields come through here. An attempt reaches requestSaved,
    // with the explicit flag it was given, only when tryAcquire on the shared gate succeeds.
    val requestSavedOnPress: (Boolean) -> Unit = { explicit ->
        if (automaticCredentialRequestGate.tryAcquire()) requestSaved(explicit)
    }
    // Starts in WAITING_FOR_NETWORK. In this file, this value and localActors are handed only to
    // the connectivity callback.
    val autoLoginPhase = remember { mutableStateOf(SavedAccountAutoLoginPhase.WAITING_FOR_NETWORK) }
    val localActors = remember { mutableStateOf(emptyList<LocalActorState>()) }
    // A new SavedAccountConnectivityCallback is built on every recomposition with the current
    // authState. Through rememberUpdatedState, the network callback registered below always calls
    // the latest one without being registered again.
    val connectivityCallback by rememberUpdatedState(
        SavedAccountConnectivityCallback(
            authState = authState,
            gate = automaticCredentialRequestGate,
            scope = scope,
            autoLoginPhase = autoLoginPhase,
            onAction = { requestSaved(false) },
            onLaunch = { _, _ -> },
            localActors = localActors,
        )
    )
    // Keyed on context only, so the network callback is registered once per context and is
    // unregistered in onDispose when the context changes or this composable leaves.
    DisposableEffect(context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // ConnectivityManager calls these methods on its own thread. Launching in the
            // composition's scope runs connectivityCallback there, with true for an available
            // network and false for a lost one.
            override fun onAvailable(network: Network) { scope.launch { connectivityCallback(true) } }
            override fun onLost(network: Network) { scope.launch { connectivityCallback(false) } }
        }
        // For the default network, onAvailable is also delivered right after registration if a
        // network is already up, so starting online and connecting later take the same path into
        // connectivityCallback.
        connectivity.registerDefaultNetworkCallback(callback)
        onDispose { connectivity.unregisterNetworkCallback(callback) }
    }
    // The device stops receiving this user's reminders before the session ends.
    val signOut: () -> Unit = {
        scope.launch {
            // Both calls run in one coroutine in this order, so authViewModel.signOut starts only
            // after beforeSignOut has returned.
            notifications.beforeSignOut()
            authViewModel.signOut()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            // The invitation panel stays above every screen, signed in or not, and the Box under
            // it takes all the remaining height through weight(1f).
            InvitationPanel(invitationState, invitationViewModel, authViewModel)
            Box(Modifier.weight(1f)) {
                // Only BUSINESS_MIGRATION_PENDING opens the team app. Every other screen,
                // including LOADING and SESSION_ERROR, goes to AuthScreens.
                when (authState.screen) {
                    // The one place where a signed-in user with a complete profile enters the app.
                    SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING -> {
                        // The key carries the profile id, so each user gets a separate
                        // TeamBootstrapViewModel. With id abc the key is team-abc, and a different
                        // id gets another instance rather than the first user's state.
                        val teamViewModel = viewModel<TeamBootstrapViewModel>(key = "team-${authState.profile?.id}")
                        // A request sent, or approved, through the invitation shows in the team app at once.
                        LaunchedEffect(invitationState) {
                            // Keyed on invitationState, so refresh runs once each time the state
                            // changes into Waiting or Completed, not on every recomposition.
                            if (invitationState is InvitationFlowState.Waiting || invitationState == InvitationFlowState.Completed) {
                                teamViewModel.refresh()
                            }
                        }
                        SupabaseTeamApp(teamViewModel, signOut, authViewModel::completeAccountDeletion)
                        // Placed after the team app in the same Box, so the notification panel is
                        // drawn on top of it.
                        NotificationPanelHost(notifications)
                    }
                    else -> AuthScreens(authViewModel, authState, credentialMessage, requestSaved, requestSavedOnPress, signOut)
                }
            }
        }
    }

    // Drawn outside the Surface, so the notice appears over whichever screen is showing.
    // Dismissing the dialog and pressing OK both go through the same dismiss action.
    emailConfirmationNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = dismissEmailConfirmationNoticeAction(authViewModel),
            confirmButton = {
                TextButton(onClick = dismissEmailConfirmationNoticeAction(authViewModel), content = Texts.emailConfirmationOkButton)
            },
            title = Texts.emailConfirmationTitle,
            text = { Text(notice) },
        )
    }
}

/**
 * Draws the form for the current auth screen and forwards each button to SupabaseAuthViewModel.
 * Typed text stays in local saveable state until it is submitted.
 */
@Composable
private fun AuthScreens(
    authViewModel: SupabaseAuthViewModel,
    state: SupabaseAuthUiState,
    credentialMessage: MutableState<String?>,
    requestSaved: (Boolean) -> Unit,
    requestSavedOnPress: (Boolean) -> Unit,
    signOut: () -> Unit,
) {
    // Keyed on state.screen, so email, password and confirmation reset on every screen change. For
    // example, going from LOGIN to REGISTER clears both passwords and sets email back to
    // emailHint.
    var email by rememberSaveable(state.screen) { mutableStateOf(state.emailHint) }
    var password by rememberSaveable(state.screen) { mutableStateOf("") }
    var confirmation by rememberSaveable(state.screen) { mutableStateOf("") }
    // Unkeyed, so the profile fields are filled once from the profile present at first
    // composition. After that they keep the user's edits across screen changes and recreation, and
    // a missing profile value starts as an empty string.
    var surname by rememberSaveable { mutableStateOf(state.profile?.surname.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(state.profile?.phone.orEmpty()) }
    var birthday by rememberSaveable { mutableStateOf(state.profile?.birthday.orEmpty()) }
    // Every form submission uses this flag, so submissions are disabled while the model reports it
    // is busy. The back buttons on the two check-mail screens ignore it.
    val enabled = !state.isBusy

    // verticalScroll lets long forms such as registration or the profile stay reachable when the
    // available height is too small.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (state.screen) {
            SupabaseAuthScreen.LOADING -> {
                CircularProgressIndicator()
                Text("Загрузка…")
            }
            // Shows only the heading; any explanation comes from state.message at the bottom of
            // the column.
            SupabaseAuthScreen.CONFIGURATION_REQUIRED -> Text("Настройка приложения", style = MaterialTheme.typography.headlineSmall)
            SupabaseAuthScreen.LOGIN -> {
                Text("Вход", style = MaterialTheme.typography.headlineSmall)
                // Presses on the email column and on the password column go to handlers built with
                // requestSavedOnPress, so touching either field can start the automatic
                // saved-account request.
                Column(modifier = Modifier.pointerInput(Unit, LoginEmailPressHandler(requestSavedOnPress))) {
                    TextField("Email", email) { email = it }
                }
                Column(modifier = Modifier.pointerInput(Unit, LoginPasswordPressHandler(requestSavedOnPress))) {
                    TextField("Пароль", password, secret = true) { password = it }
                }
                // No CredentialSource is passed, so typed sign-ins use signIn's default rather
                // than SAVED_CREDENTIAL.
                Button(onClick = { authViewModel.signIn(email, password) }, enabled = enabled) {
                    Text(if (state.isBusy) "Вход…" else "Войти")
                }
                // This button is the explicit request: it passes true, which marks the automatic
                // gate as attempted before any request is made.
                TextButton(onClick = { requestSaved(true) }, enabled = enabled, content = Texts.useSavedPasswordButton)
                // The Credential Manager outcome text appears only on the login screen, under the
                // saved-password button.
                credentialMessage.value?.let { Text(it) }
                TextButton(onClick = authViewModel::showRecoveryRequest, enabled = enabled, content = Texts.forgotPasswordButton)
                TextButton(onClick = authViewModel::showRegistration, enabled = enabled, content = Texts.registrationButton)
            }
            SupabaseAuthScreen.REGISTER -> {
                Text("Регистрация", style = MaterialTheme.typography.headlineSmall)
                TextField("Email", email) { email = it }
                TextField("Пароль", password, secret = true) { password = it }
                TextField("Повторите пароль", confirmation, secret = true) { confirmation = it }
                Button(onClick = { authViewModel.signUp(email, password, confirmation) }, enabled = enabled) {
                    Text(if (state.isBusy) "Регистрация…" else "Зарегистрироваться")
                }
                TextButton(onClick = { authViewModel.showLogin() }, enabled = enabled, content = Texts.alreadyHaveAccountButton)
            }
            SupabaseAuthScreen.CHECK_EMAIL -> {
                Text("Проверьте почту", style = MaterialTheme.typography.headlineSmall)
                // emailHint is the address shown here; it is the same value the email field starts
                // from after a screen change.
                Text("Мы отправили письмо на ${state.emailHint}. Откройте ссылку из письма, затем войдите.")
                TextButton(onClick = { authViewModel.showLogin() }, content = Texts.checkEmailBackButton)
            }
            SupabaseAuthScreen.RECOVERY_REQUEST -> {
                Text("Восстановление пароля", style = MaterialTheme.typography.headlineSmall)
                TextField("Email", email) { email = it }
                Button(onClick = { authViewModel.requestPasswordRecovery(email) }, enabled = enabled) {
                    Text(if (state.isBusy) "Отправка…" else "Отправить ссылку")
                }
                TextButton(onClick = { authViewModel.showLogin() }, enabled = enabled, content = Texts.recoveryRequestBackButton)
            }
            SupabaseAuthScreen.RECOVERY_EMAIL_SENT -> {
                Text("Проверьте почту", style = MaterialTheme.typography.headlineSmall)
                Text("Ссылка для восстановления пароля отправлена. Откройте её на этом устройстве.")
                TextButton(onClick = { authViewModel.showLogin() }, content = Texts.recoveryEmailSentBackButton)
            }
            SupabaseAuthScreen.NEW_PASSWORD -> {
                Text("Новый пароль", style = MaterialTheme.typography.headlineSmall)
                // Only password fields appear here, with no email. Both values go to
                // updatePassword as typed.
                TextField("Пароль", password, secret = true) { password = it }
                TextField("Повторите пароль", confirmation, secret = true) { confirmation = it }
                Button(onClick = { authViewModel.updatePassword(password, confirmation) }, enabled = enabled) {
                    Text(if (state.isBusy) "Сохранение…" else "Сохранить пароль")
                }
                // Leaving this screen goes through signOut, so beforeSignOut runs before the
                // session ends.
                TextButton(onClick = signOut, enabled = enabled, content = Texts.newPasswordSignOutButton)
            }
            SupabaseAuthScreen.PROFILE_ONBOARDING -> {
                Text("Профиль", style = MaterialTheme.typography.headlineSmall)
                TextField("Фамилия", surname) { surname = it }
                TextField("Телефон", phone) { phone = it }
                TextField("Дата рождения (ГГГГ-ММ-ДД)", birthday) { birthday = it }
                // The three profile fields are sent exactly as typed. Nothing here checks the
                // birthday against the year-month-day form shown in its label.
                Button(onClick = { authViewModel.completeProfile(surname, phone, birthday) }, enabled = enabled) {
                    Text(if (state.isBusy) "Сохранение…" else "Сохранить профиль")
                }
                TextButton(onClick = signOut, enabled = enabled, content = Texts.profileOnboardingSignOutButton)
            }
            SupabaseAuthScreen.SESSION_ERROR -> {
                Text("Не удалось войти", style = MaterialTheme.typography.headlineSmall)
                Button(onClick = authViewModel::retrySessionRestore, enabled = enabled, content = Texts.sessionErrorRetryButton)
                TextButton(onClick = signOut, enabled = enabled, content = Texts.sessionErrorSignOutButton)
            }
            // Never shown here, because SupabaseAuthApp routes this screen to the team app and
            // calls AuthScreens only for the others; the branch keeps the when exhaustive.
            SupabaseAuthScreen.BUSINESS_MIGRATION_PENDING -> Unit
        }
        // Any message from the auth model is shown beneath whichever form is active.
        state.message?.let { Text(it) }
    }
}

/** The invitation flow where the person is: the team's preview, the request on its way, and its outcome. */
@Composable
private fun InvitationPanel(state: InvitationFlowState, invitation: InvitationViewModel, auth: SupabaseAuthViewModel) {
    // Before submission the team name comes from the invitation preview, while Waiting carries its
    // own teamName; all other states have none.
    val teamName = when (state) {
        is InvitationFlowState.AuthenticationRequired -> state.preview.teamName
        is InvitationFlowState.ProfileRequired -> state.preview.teamName
        is InvitationFlowState.ReadyToSubmit -> state.preview.teamName
        is InvitationFlowState.Submitting -> state.preview.teamName
        is InvitationFlowState.Waiting -> state.teamName
        else -> null
    }
    // Only the result state and the two failure states carry a message.
    val message = when (state) {
        is InvitationFlowState.MembershipResult -> state.message
        is InvitationFlowState.RecoverableFailure -> state.message
        is InvitationFlowState.TerminalFailure -> state.message
        else -> null
    }
    // With neither a name nor a message, Completed for example, nothing is drawn and the panel
    // takes no space.
    if (teamName == null && message == null) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        teamName?.let { Text("Приглашение в команду «$it»", style = MaterialTheme.typography.titleMedium) }
        message?.let { Text(it) }
        // Each state gets one action. Sign-in and profile states send the user to the matching
        // auth screen, ReadyToSubmit sends the join request, and Waiting offers a refresh that
        // calls retry. Results and failures can be dismissed.
        when (state) {
            is InvitationFlowState.AuthenticationRequired -> TextButton(onClick = { auth.showLogin() }, content = Texts.goToLoginButton)
            is InvitationFlowState.ProfileRequired -> TextButton(onClick = auth::showProfileOnboarding, content = Texts.goToProfileButton)
            is InvitationFlowState.ReadyToSubmit -> Button(onClick = invitation::submitJoinRequest, content = Texts.joinTeamByInvitationButton)
            is InvitationFlowState.Submitting -> CircularProgressIndicator()
            is InvitationFlowState.Waiting -> OutlinedButton(onClick = invitation::retry, content = Texts.invitationRefreshButton)
            is InvitationFlowState.MembershipResult -> Button(onClick = invitation::dismiss, content = Texts.membershipResultOkButton)
            is InvitationFlowState.RecoverableFailure -> Row {
                Button(onClick = invitation::retry, content = Texts.invitationRetryButton)
                TextButton(onClick = invitation::dismiss, content = Texts.invitationCloseButton)
            }
            is InvitationFlowState.TerminalFailure -> TextButton(onClick = invitation::dismiss, content = Texts.invitationCloseButton)
            else -> Unit
        }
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

// Body of SupabaseActiveTeamAppRestart: renders the active team app
// (SupabaseActiveTeamApp) again from the captured values. The membership is the state's active one.
// The callbacks go by kind in the app's order; callback8 to callback12, callback32 and callback50
// to callback52 have no parameter there.
internal fun activeTeamAppContent(
    uiState: TeamBootstrapUiState,
    taskActions: TaskModelUiActions,
    onTeamNameChanged: Function1<Any?, Unit>,
    onShowTeamSettings: Function0<Unit>,
    onShowAccountSettings: Function0<Unit>,
    onShowHelp: Function0<Unit>,
    onBack: Function0<Unit>,
    onHome: Function0<Unit>,
    callback8: Function0<Unit>,
    callback9: Function0<Unit>,
    callback10: Function0<Unit>,
    callback11: Function0<Unit>,
    callback12: Function0<Unit>,
    onToggleSettingsSection: Function1<Any?, Unit>,
    onToggleRoleMember: Function1<Any?, Unit>,
    onAdminChanged: Function2<Any?, Any?, Unit>,
    onLeaderChanged: Function2<Any?, Any?, Unit>,
    onLeaderMemberChanged: Function3<Any?, Any?, Any?, Unit>,
    onSaveTeamName: Function0<Unit>,
    onAccountSurnameChanged: Function1<Any?, Unit>,
    onAccountPhoneChanged: Function1<Any?, Unit>,
    onAccountBirthdayChanged: Function1<Any?, Unit>,
    onSaveAccountProfile: Function0<Unit>,
    planningActions: PlanningTimesActions,
    onDeleteAccount: Function0<Unit>,
    onDismissAccountDeletionError: Function0<Unit>,
    onCreateInvitation: Function0<Unit>,
    onRevokeInvitation: Function1<Any?, Unit>,
    onRotateInvitation: Function0<Unit>,
    onInvitationShareConsumed: Function0<Unit>,
    onApproveJoinRequest: Function1<Any?, Unit>,
    onRejectJoinRequest: Function1<Any?, Unit>,
    callback32: Function0<Unit>,
    onMemberTasks: Function1<Any?, Unit>,
    onTaskTextChanged: Function1<Any?, Unit>,
    onCreateTask: Function0<Unit>,
    onTaskTabChanged: Function1<Any?, Unit>,
    onTaskClicked: Function1<Any?, Unit>,
    onTaskAdvance: Function1<Any?, Unit>,
    onTaskReturn: Function1<Any?, Unit>,
    onApproverChanged: Function2<Any?, Any?, Unit>,
    onUpdateTaskContent: Function3<Any?, Any?, Any?, Unit>,
    onTaskPriorityChanged: Function1<Any?, Unit>,
    onTaskPrivacyChanged: Function1<Any?, Unit>,
    taskPermissions: (Task) -> TaskPermissions,
    onTaskProfileToggle: Function0<Unit>,
    onTaskUserSelected: Function1<Any?, Unit>,
    onTaskFeedbackConsumed: Function1<Any?, Unit>,
    onTaskRevealConsumed: Function1<Any?, Unit>,
    onLogout: Function0<Unit>,
    callback50: Function1<Any?, Unit>,
    callback51: Function0<Unit>,
    callback52: Function0<Unit>,
    changedFlags: Int,
    changedFlags1: Int,
    changedFlags2: Int,
    changedFlags3: Int,
    changedFlags4: Int,
    changedFlags5: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changedFlags or 1) {
    // The cast throws ClassCastException unless uiState.membership is an ActiveMembership, so this
    // may run only while the team state holds an active membership. Named arguments let the
    // callbacks be listed here in a different order from the parameters above without mixing them
    // up.
    SupabaseActiveTeamApp(
        state = uiState,
        taskModelActions = taskActions,
        membership = uiState.membership as TeamMembershipState.ActiveMembership,
        onShowTeamSettings = onShowTeamSettings,
        onShowAccountSettings = onShowAccountSettings,
        onShowHelp = onShowHelp,
        onBack = onBack,
        onHome = onHome,
        onToggleSettingsSection = onToggleSettingsSection,
        onToggleRoleMember = onToggleRoleMember,
        onAdminChanged = onAdminChanged,
        onLeaderChanged = onLeaderChanged,
        onLeaderMemberChanged = onLeaderMemberChanged,
        onTeamNameChanged = onTeamNameChanged,
        onSaveTeamName = onSaveTeamName,
        onAccountSurnameChanged = onAccountSurnameChanged,
        onAccountPhoneChanged = onAccountPhoneChanged,
        onAccountBirthdayChanged = onAccountBirthdayChanged,
        onSaveAccountProfile = onSaveAccountProfile,
        planningTimesActions = planningActions,
        onDeleteAccount = onDeleteAccount,
        onDismissAccountDeletionError = onDismissAccountDeletionError,
        onCreateInvitation = onCreateInvitation,
        onRevokeInvitation = onRevokeInvitation,
        onRotateInvitation = onRotateInvitation,
        onInvitationShareConsumed = onInvitationShareConsumed,
        onApproveJoinRequest = onApproveJoinRequest,
        onRejectJoinRequest = onRejectJoinRequest,
        onMemberTasks = onMemberTasks,
        onTaskTextChanged = onTaskTextChanged,
        onCreateTask = onCreateTask,
        onTaskTabChanged = onTaskTabChanged,
        onTaskClicked = onTaskClicked,
        onTaskAdvance = onTaskAdvance,
        onTaskReturn = onTaskReturn,
        onApproverChanged = onApproverChanged,
        onUpdateTaskContent = onUpdateTaskContent,
        onTaskPriorityChanged = onTaskPriorityChanged,
        onTaskPrivacyChanged = onTaskPrivacyChanged,
        taskPermissions = taskPermissions,
        onTaskProfileToggle = onTaskProfileToggle,
        onTaskUserSelected = onTaskUserSelected,
        onTaskFeedbackConsumed = onTaskFeedbackConsumed,
        onTaskRevealConsumed = onTaskRevealConsumed,
        onLogout = onLogout,
    )
}

// Body of SupabaseActiveTeamAppAltRestart: the same restart of the active team app.
internal fun activeTeamAppContentAlt(
    uiState: TeamBootstrapUiState,
    taskActions: TaskModelUiActions,
    onTeamNameChanged: Function1<Any?, Unit>,
    onShowTeamSettings: Function0<Unit>,
    onShowAccountSettings: Function0<Unit>,
    onShowHelp: Function0<Unit>,
    onBack: Function0<Unit>,
    onHome: Function0<Unit>,
    callback8: Function0<Unit>,
    callback9: Function0<Unit>,
    callback10: Function0<Unit>,
    callback11: Function0<Unit>,
    callback12: Function0<Unit>,
    onToggleSettingsSection: Function1<Any?, Unit>,
    onToggleRoleMember: Function1<Any?, Unit>,
    onAdminChanged: Function2<Any?, Any?, Unit>,
    onLeaderChanged: Function2<Any?, Any?, Unit>,
    onLeaderMemberChanged: Function3<Any?, Any?, Any?, Unit>,
    onSaveTeamName: Function0<Unit>,
    onAccountSurnameChanged: Function1<Any?, Unit>,
    onAccountPhoneChanged: Function1<Any?, Unit>,
    onAccountBirthdayChanged: Function1<Any?, Unit>,
    onSaveAccountProfile: Function0<Unit>,
    planningActions: PlanningTimesActions,
    onDeleteAccount: Function0<Unit>,
    onDismissAccountDeletionError: Function0<Unit>,
    onCreateInvitation: Function0<Unit>,
    onRevokeInvitation: Function1<Any?, Unit>,
    onRotateInvitation: Function0<Unit>,
    onInvitationShareConsumed: Function0<Unit>,
    onApproveJoinRequest: Function1<Any?, Unit>,
    onRejectJoinRequest: Function1<Any?, Unit>,
    callback32: Function0<Unit>,
    onMemberTasks: Function1<Any?, Unit>,
    onTaskTextChanged: Function1<Any?, Unit>,
    onCreateTask: Function0<Unit>,
    onTaskTabChanged: Function1<Any?, Unit>,
    onTaskClicked: Function1<Any?, Unit>,
    onTaskAdvance: Function1<Any?, Unit>,
    onTaskReturn: Function1<Any?, Unit>,
    onApproverChanged: Function2<Any?, Any?, Unit>,
    onUpdateTaskContent: Function3<Any?, Any?, Any?, Unit>,
    onTaskPriorityChanged: Function1<Any?, Unit>,
    onTaskPrivacyChanged: Function1<Any?, Unit>,
    taskPermissions: (Task) -> TaskPermissions,
    onTaskProfileToggle: Function0<Unit>,
    onTaskUserSelected: Function1<Any?, Unit>,
    onTaskFeedbackConsumed: Function1<Any?, Unit>,
    onTaskRevealConsumed: Function1<Any?, Unit>,
    onLogout: Function0<Unit>,
    callback50: Function1<Any?, Unit>,
    callback51: Function0<Unit>,
    callback52: Function0<Unit>,
    changedFlags: Int,
    changedFlags1: Int,
    changedFlags2: Int,
    changedFlags3: Int,
    changedFlags4: Int,
    changedFlags5: Int,
    composer: Composer,
    changed: Int,
) = activeTeamAppContent(
    uiState, taskActions, onTeamNameChanged, onShowTeamSettings, onShowAccountSettings, onShowHelp, onBack, onHome, callback8, callback9, callback10, callback11, callback12, onToggleSettingsSection, onToggleRoleMember, onAdminChanged, onLeaderChanged, onLeaderMemberChanged, onSaveTeamName, onAccountSurnameChanged, onAccountPhoneChanged, onAccountBirthdayChanged, onSaveAccountProfile, planningActions, onDeleteAccount, onDismissAccountDeletionError, onCreateInvitation, onRevokeInvitation, onRotateInvitation, onInvitationShareConsumed, onApproveJoinRequest, onRejectJoinRequest, callback32, onMemberTasks, onTaskTextChanged, onCreateTask, onTaskTabChanged, onTaskClicked, onTaskAdvance, onTaskReturn, onApproverChanged, onUpdateTaskContent, onTaskPriorityChanged, onTaskPrivacyChanged, taskPermissions, onTaskProfileToggle, onTaskUserSelected, onTaskFeedbackConsumed, onTaskRevealConsumed, onLogout, callback50, callback51, callback52, changedFlags, changedFlags1, changedFlags2, changedFlags3, changedFlags4, changedFlags5,
    composer, changed,
)
