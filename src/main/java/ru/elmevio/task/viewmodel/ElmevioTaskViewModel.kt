/*
 * Drives every screen of the team task app from one immutable UI state held in a StateFlow, moving
 * the user from version check through login or registration, team choice or join request, and on
 * to the member list, task lists and settings screens. Public actions check form input and
 * permissions locally, set a busy flag, call the repository with success and error callbacks, and
 * then either reload the company context or patch the state. Live Firestore listeners for the
 * profile, the join request, assigned tasks, tasks waiting for acceptance and incoming join
 * requests are each held in a registration field, so they can be swapped or removed. A session
 * epoch counter goes up on logout and on clear, and every callback compares it with the value it
 * captured, so results from an ended session are dropped. Settings and help screens push a
 * snapshot of the screen they were opened from, and back navigation restores that snapshot,
 * falling back to the member list.
 */
package ru.elmevio.task.viewmodel

import android.util.Patterns
import androidx.lifecycle.ViewModel
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.elmevio.task.data.FirebaseRepository
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.model.VersionCheckState
import ru.elmevio.task.model.VersionCheckStatus
import ru.elmevio.task.model.VersionConfig

/**
 * Takes the repository as a constructor parameter with a default instance, so a different
 * repository can be passed in while the app itself uses the default.
 */
class ElmevioTaskViewModel(
    private val repository: FirebaseRepository = FirebaseRepository()
) : ViewModel() {
    /**
     * The limits here are checked on the client before any repository call, and the status strings
     * are compared with task and join request status values read from Firestore.
     */
    private companion object {
        // Temporary cap on the total number of admin and leader roles.
        const val MAX_CLIENT_MANAGED_ROLE_ASSIGNMENTS = 9
        /**
         * Used only for registration; login just requires the password to be non-blank.
         */
        const val MIN_PASSWORD_LENGTH = 6
        /**
         * Enforced twice: updatePhone cuts input to this length as it is typed, and register and
         * saveOwnProfile check it again after trimming.
         */
        const val MAX_PHONE_LENGTH = 30
        /**
         * Applied to the normalized (trimmed, capitalized) text, so leading and trailing spaces do
         * not count toward the limit.
         */
        const val MAX_TASK_TEXT_LENGTH = 500
        const val STATUS_APPROVED = "approved"
        const val STATUS_PENDING = "pending"
        const val STATUS_REJECTED = "rejected"
        const val TASK_STATUS_ACTIVE = "active"
        /**
         * Referenced only in advanceTask, where a completed task can be sent back to active.
         */
        private const val TASK_STATUS_COMPLETED = "completed"
        const val TASK_STATUS_PENDING_ACCEPTANCE = "pending_acceptance"
    }
    /**
     * The only writable state holder; every change goes through update with copy, or a full
     * replacement on logout and on a restore without a signed-in user.
     */
    private val _uiState = MutableStateFlow(ElmevioTaskUiState())
    val uiState: StateFlow<ElmevioTaskUiState> = _uiState.asStateFlow()

    /**
     * The profile of the signed-in user as last routed; null before login and after logout, and
     * most admin and task actions return early while it is null.
     */
    private var currentProfile: UserProfile? = null
    /**
     * Each listener field is either null or a live registration; the start and ensure helpers
     * check or clear it first, so at most one listener of each kind is live at once.
     */
    private var profileListener: ListenerRegistration? = null
    private var joinRequestListener: ListenerRegistration? = null
    private var assignedTaskListener: ListenerRegistration? = null
    private var creatorPendingTaskListener: ListenerRegistration? = null
    private var approverPendingTaskListener: ListenerRegistration? = null
    private var adminJoinRequestListener: ListenerRegistration? = null
    private var versionConfigListener: ListenerRegistration? = null
    /**
     * Set once a non-cache version config snapshot arrives; after that, later cache snapshots no
     * longer change the version status.
     */
    private var hasServerConfirmedVersionConfig = false
    /**
     * Stays false until the first join request snapshot arrives; routeProfile keeps a user without
     * a team on the loading screen until then, so a pending request is not briefly shown as no
     * request.
     */
    private var joinRequestLoaded = false
    /**
     * Gives each action feedback a fresh id, so consumeActionFeedback only clears the message it
     * was called for; reset to zero on logout.
     */
    private var nextActionFeedbackId = 0L
    /**
     * Captured by every asynchronous request and listener at start; a callback whose captured
     * value no longer matches belongs to an ended session and is ignored.
     */
    private var sessionEpoch = 0L
    /**
     * Makes continueStartup run restoreSession only once, although the version listener calls it
     * on every snapshot and error.
     */
    private var startupContinued = false
    /**
     * Kept outside the UI state so that a later config with the same latestVersionCode stays
     * dismissed, while a newer latest code shows the prompt again.
     */
    private var lastDismissedOptionalVersionCode: Int? = null
    /**
     * Separate lists for the two pending-acceptance listeners, merged by
     * publishPendingAcceptanceTasks each time either one changes.
     */
    private var creatorPendingTasks: List<Task> = emptyList()
    private var approverPendingTasks: List<Task> = emptyList()
    /**
     * A stack of screens to return to; settings and help push onto it, navigateBack pops from it,
     * and going to the member list or a task list clears it.
     */
    private val navigationHistory = mutableListOf<NavigationEntry>()

    /**
     * A snapshot of the navigation-related fields of the UI state; the selected user is kept as an
     * id, so on restore it is looked up again in the current member list and must still be active.
     */
    private data class NavigationEntry(
        val screen: AppScreen,
        val navigationLevel: Int,
        val bottomNavigationAction: BottomNavigationAction,
        val selectedUserId: String?,
        val taskTab: TaskTab,
        val newTaskText: String,
        val newTaskPriority: TaskPriority,
        val expandedTaskId: String?,
        val expandedCompanySettingsSection: CompanySettingsSection?,
        val expandedEmployeeId: String?,
        val expandedHelpSection: HelpSection?
    )

    /**
     * The version check starts as soon as the view model exists; session restore only begins from
     * the listener callbacks through continueStartup.
     */
    init {
        startVersionConfigListener()
    }

    /**
     * The form setters below clear any shown error, so a message does not stay after the user
     * edits the field it was about.
     */
    fun updateSurname(value: String) {
        _uiState.update { it.copy(surname = value, errorMessage = null) }
    }

    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, errorMessage = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun updatePhone(value: String) {
        // Input longer than the limit is cut silently, so the "not more than" errors in register
        // and saveOwnProfile are only a second check.
        _uiState.update { it.copy(phone = value.take(MAX_PHONE_LENGTH), errorMessage = null) }
    }

    fun updateBirthday(value: Date?) {
        _uiState.update { it.copy(birthday = value, errorMessage = null) }
    }

    fun updateCompanyName(value: String) {
        _uiState.update { it.copy(companyName = value, errorMessage = null) }
    }

    fun updateOrganizationId(value: String) {
        // Also clears the notice, such as "request sent", once the user starts typing a new team
        // ID.
        _uiState.update { it.copy(organizationId = value, noticeMessage = null, errorMessage = null) }
    }

    /**
     * Clears the personal fields and the password but keeps email, so an address typed on the
     * login screen carries over to registration.
     */
    fun showRegistration() {
        _uiState.update {
            it.copy(
                screen = AppScreen.REGISTER,
                surname = "",
                password = "",
                phone = "",
                birthday = null,
                avatarUrl = null,
                isBusy = false,
                errorMessage = null
            )
        }
    }

    fun showLogin() {
        _uiState.update {
            it.copy(screen = AppScreen.LOGIN, isBusy = false, errorMessage = null, password = "")
        }
    }

    fun showCreateCompany() {
        _uiState.update {
            it.copy(screen = AppScreen.CREATE_COMPANY, isBusy = false, errorMessage = null, companyName = "")
        }
    }

    fun showCompanyChoice() {
        _uiState.update {
            it.copy(
                screen = AppScreen.COMPANY_CHOICE,
                isBusy = false,
                errorMessage = null,
                companyName = "",
                organizationId = "",
                noticeMessage = null
            )
        }
    }

    fun showJoinCompany() {
        _uiState.update {
            it.copy(
                screen = AppScreen.JOIN_COMPANY,
                isBusy = false,
                errorMessage = null,
                organizationId = "",
                noticeMessage = null
            )
        }
    }

    /**
     * Only an admin with a loaded company and profile can open team settings; otherwise nothing
     * happens and no error is shown.
     */
    fun showCompanySettings() {
        val current = _uiState.value
        val profile = currentProfile
        if (!current.isCurrentUserAdmin || current.company == null || profile == null) return
        // Moving between the two settings screens does not push history or raise the level, so
        // back from either returns to the screen that opened the first one.
        val staysInSettings = current.screen in settingsScreens
        if (!staysInSettings) rememberNavigationOrigin()
        // The assigned-task listener is stopped because the settings screen shows no task list; it
        // is started again when a task screen is restored.
        stopAssignedTaskListener()
        _uiState.update {
            it.copy(
                screen = AppScreen.COMPANY_SETTINGS,
                companyName = current.company.name,
                navigationLevel = if (staysInSettings) current.navigationLevel else current.navigationLevel + 1,
                bottomNavigationAction = BottomNavigationAction.BACK,
                expandedCompanySettingsSection = null,
                expandedEmployeeId = null,
                isBusy = true,
                errorMessage = null
            )
        }
        // Opens in a busy state and reloads company data; on success loadCompanyContext clears the
        // busy flag and switches to the member list if the user is no longer an admin.
        loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS)
    }

    /**
     * The section is set after showCompanySettings has already reset the expanded section, so the
     * join requests section ends up opened.
     */
    fun showJoinRequestsSettings() {
        showCompanySettings()
        _uiState.update {
            it.copy(
                expandedCompanySettingsSection = CompanySettingsSection.JOIN_REQUESTS
            )
        }
    }

    /**
     * The epoch moves on before the listeners are removed and the user is signed out, so any
     * callback still in flight from this session sees a mismatch and is ignored.
     */
    fun logout() {
        val versionCheck = _uiState.value.versionCheck
        sessionEpoch += 1
        clearSessionListeners()
        currentProfile = null
        joinRequestLoaded = false
        nextActionFeedbackId = 0L
        navigationHistory.clear()
        repository.signOut()
        // The whole state is replaced, keeping only the version check, so no form data, company or
        // task data of the old session stays visible.
        _uiState.value = ElmevioTaskUiState(
            screen = AppScreen.LOGIN,
            versionCheck = versionCheck,
            isBusy = false
        )
    }

    /**
     * Records which latest version code was dismissed; if no config is loaded the recorded value
     * becomes null.
     */
    fun dismissOptionalUpdate() {
        lastDismissedOptionalVersionCode = _uiState.value.versionCheck.config?.latestVersionCode
        _uiState.update {
            it.copy(versionCheck = it.versionCheck.copy(optionalUpdateDismissed = true))
        }
    }

    /**
     * The home screen: clears history and the task selection, and stops the assigned-task
     * listener, while the pending-acceptance and admin listeners keep running.
     */
    fun showUsers() {
        navigationHistory.clear()
        stopAssignedTaskListener()
        _uiState.update {
            it.copy(
                screen = AppScreen.USERS,
                selectedUser = null,
                tasks = emptyList(),
                expandedTaskId = null,
                isTaskProfileExpanded = false,
                navigationLevel = 0,
                bottomNavigationAction = BottomNavigationAction.NONE,
                isBusy = false,
                errorMessage = null
            )
        }
    }

    /**
     * Only an active member of the loaded member list can be opened; an unknown or inactive id is
     * ignored without a message.
     */
    fun showUserTasks(userId: String) {
        val company = _uiState.value.company ?: return
        val targetUser = _uiState.value.users.firstOrNull {
            it.uid == userId && it.isActive
        } ?: return

        // Opening a user's tasks starts a fresh navigation path with level 1 and a home button, so
        // history from earlier screens is dropped.
        navigationHistory.clear()
        _uiState.update {
            it.copy(
                screen = AppScreen.TASKS,
                selectedUser = targetUser,
                tasks = emptyList(),
                taskTab = TaskTab.ACTIVE,
                newTaskText = "",
                newTaskPriority = TaskPriority.NORMAL,
                expandedTaskId = null,
                navigationLevel = 1,
                bottomNavigationAction = BottomNavigationAction.HOME,
                isBusy = true,
                errorMessage = null
            )
        }
        // The task list stays empty and busy until the first snapshot of the new listener arrives.
        startAssignedTaskListener(company.id, targetUser.uid)
    }

    /**
     * Changes the shown user without touching history, level, tab or the new-task draft; selecting
     * the same user again or calling it away from the task screen does nothing.
     */
    fun switchTaskUser(userId: String) {
        val state = _uiState.value
        val company = state.company ?: return
        if (state.screen != AppScreen.TASKS || state.selectedUser?.uid == userId) return
        val targetUser = state.users.firstOrNull { it.uid == userId && it.isActive } ?: return

        _uiState.update {
            it.copy(
                selectedUser = targetUser,
                tasks = emptyList(),
                expandedTaskId = null,
                isTaskProfileExpanded = false,
                isBusy = true,
                errorMessage = null
            )
        }
        // startAssignedTaskListener removes the old user's listener first, so the earlier user's
        // snapshots cannot overwrite the new list.
        startAssignedTaskListener(company.id, targetUser.uid)
    }

    /**
     * Copies the stored profile into the form fields, so edits that were not saved earlier are
     * dropped when the screen is opened again.
     */
    fun showAccountSettings() {
        val current = _uiState.value
        val profile = currentProfile ?: return
        val staysInSettings = current.screen in settingsScreens
        if (!staysInSettings) rememberNavigationOrigin()
        stopAssignedTaskListener()
        _uiState.update {
            it.copy(
                screen = AppScreen.ACCOUNT_SETTINGS,
                surname = profile.surname,
                email = profile.email,
                phone = profile.phone,
                birthday = profile.birthday,
                avatarUrl = profile.avatarUrl,
                navigationLevel = if (staysInSettings) current.navigationLevel else current.navigationLevel + 1,
                bottomNavigationAction = BottomNavigationAction.BACK,
                isBusy = false,
                errorMessage = null
            )
        }
    }

    /**
     * Always pushes the current screen, including a settings screen, so back from help returns to
     * exactly where help was opened.
     */
    fun showHelp() {
        val current = _uiState.value
        if (current.screen == AppScreen.HELP) return
        rememberNavigationOrigin()
        stopAssignedTaskListener()
        _uiState.update {
            it.copy(
                screen = AppScreen.HELP,
                navigationLevel = current.navigationLevel + 1,
                bottomNavigationAction = BottomNavigationAction.BACK,
                expandedHelpSection = null,
                isBusy = false,
                errorMessage = null
            )
        }
    }

    /**
     * Tapping the open section closes it; tapping another one opens it, so at most one help
     * section is expanded.
     */
    fun toggleHelpSection(section: HelpSection) {
        _uiState.update {
            it.copy(
                expandedHelpSection = if (it.expandedHelpSection == section) null else section
            )
        }
    }

    /**
     * Changing the open section also collapses any expanded employee, since that employee row
     * belongs to the section being left.
     */
    fun toggleCompanySettingsSection(section: CompanySettingsSection) {
        _uiState.update {
            it.copy(
                expandedCompanySettingsSection = if (it.expandedCompanySettingsSection == section) null else section,
                expandedEmployeeId = null,
                errorMessage = null
            )
        }
    }

    fun updateNewTaskText(value: String) {
        _uiState.update { it.copy(newTaskText = value, errorMessage = null) }
    }

    fun selectNewTaskPriority(priority: TaskPriority) {
        _uiState.update { it.copy(newTaskPriority = priority, errorMessage = null) }
    }

    /**
     * The bottom bar button carries no action of its own; its meaning depends on the action stored
     * with the current screen.
     */
    fun navigateFromBottomBar() {
        when (_uiState.value.bottomNavigationAction) {
            BottomNavigationAction.NONE -> Unit
            BottomNavigationAction.HOME -> navigateHome()
            BottomNavigationAction.BACK -> navigateBack()
        }
    }

    fun navigateHome() {
        showUsers()
    }

    fun selectTaskTab(tab: TaskTab) {
        _uiState.update { it.copy(taskTab = tab, expandedTaskId = null, errorMessage = null) }
    }

    fun toggleTaskExpanded(taskId: String) {
        _uiState.update {
            it.copy(
                expandedTaskId = if (it.expandedTaskId == taskId) null else taskId
            )
        }
    }

    fun toggleTaskProfile() {
        _uiState.update {
            it.copy(isTaskProfileExpanded = !it.isTaskProfileExpanded)
        }
    }

    /**
     * Computes permissions for the current user from the loaded company and member list; before
     * login currentProfile is null, and calculateTaskPermissions receives that null.
     */
    fun taskPermissions(task: Task): TaskPermissions {
        val state = _uiState.value
        return calculateTaskPermissions(task, currentProfile, state.company, state.users)
    }

    /**
     * Needs a loaded company and a selected user; without either it returns silently.
     */
    fun createTask() {
        val state = _uiState.value
        val company = state.company ?: return
        val target = state.selectedUser ?: return
        // For example "  buy milk " becomes "Buy milk", and that result is what the length check
        // and the repository see.
        val text = normalizeTaskText(state.newTaskText)

        if (!target.isActive) {
            showFormError("Нельзя назначить задачу неактивному члену команды.")
            return
        }
        if (text.isEmpty() || text.length > MAX_TASK_TEXT_LENGTH) {
            showFormError("Введите текст задачи длиной от 1 до $MAX_TASK_TEXT_LENGTH символов.")
            return
        }

        // On success the tab switches to active, where a new task appears, and the draft and
        // priority reset; the task list itself is updated by the assigned-task listener, not here.
        setBusy()
        repository.createTask(
            companyId = company.id,
            assigneeId = target.uid,
            text = text,
            priority = state.newTaskPriority.value,
            onSuccess = {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        taskTab = TaskTab.ACTIVE,
                        newTaskText = "",
                        newTaskPriority = TaskPriority.NORMAL,
                        errorMessage = null
                    )
                }
                showActionFeedback("Задача создана")
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Looks the task up in both the shown user's tasks and the pending-acceptance list, since a
     * task waiting for acceptance by this user may not belong to the shown user.
     */
    fun advanceTask(taskId: String) {
        val state = _uiState.value
        val task = (state.tasks + state.pendingAcceptanceTasks)
            .firstOrNull { it.id == taskId } ?: return
        val permissions = taskPermissions(task)

        // One step of the task flow per call: active to completion, pending acceptance to
        // accepted, completed back to active; if neither status nor permission fits, nothing
        // happens.
        when {
            task.status == TASK_STATUS_ACTIVE && permissions.canCompleteActive -> {
                setBusy()
                if (task.creatorId == task.assigneeId) {
                    // A task the creator assigned to themselves is completed directly.
                    repository.completeSelfTask(
                        taskId = task.id,
                        onSuccess = { completeTaskAction("Задача выполнена") },
                        onError = { showFormError(it.errorMessage()) }
                    )
                } else {
                    // A task created by someone else goes to acceptance instead, though the
                    // feedback message is the same as for a direct completion.
                    repository.submitTaskForAcceptance(
                        taskId = task.id,
                        onSuccess = { completeTaskAction("Задача выполнена") },
                        onError = { showFormError(it.errorMessage()) }
                    )
                }
            }
            task.status == TASK_STATUS_PENDING_ACCEPTANCE && permissions.canAccept -> {
                setBusy()
                repository.acceptTask(
                    taskId = task.id,
                    onSuccess = { completeTaskAction("Задача принята") },
                    onError = { showFormError(it.errorMessage()) }
                )
            }
            task.status == TASK_STATUS_COMPLETED && permissions.canReturn -> {
                setBusy()
                repository.returnTaskToActive(
                    taskId = task.id,
                    onSuccess = { completeTaskAction("Задача возвращена") },
                    onError = { showFormError(it.errorMessage()) }
                )
            }
        }
    }

    /**
     * Sends a task back to active from any status for which permissions allow a return, unlike
     * advanceTask, which only returns completed tasks.
     */
    fun returnTask(taskId: String) {
        val state = _uiState.value
        val task = (state.tasks + state.pendingAcceptanceTasks)
            .firstOrNull { it.id == taskId } ?: return
        if (!taskPermissions(task).canReturn) return

        setBusy()
        repository.returnTaskToActive(
            taskId = task.id,
            onSuccess = { completeTaskAction("Задача возвращена") },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Only clears the message if it is still the one with this id; a newer message shown meanwhile
     * stays, for example consuming id 3 while id 4 is shown does nothing.
     */
    fun consumeActionFeedback(id: Long) {
        _uiState.update {
            if (it.actionFeedback?.id == id) it.copy(actionFeedback = null) else it
        }
    }

    /**
     * A null approverId clears the separate approver; the feedback message then tells the creator
     * that acceptance came back to them.
     */
    fun changeTaskApprover(taskId: String, approverId: String?) {
        val state = _uiState.value
        val task = (state.tasks + state.pendingAcceptanceTasks)
            .distinctBy { it.id }
            .firstOrNull { it.id == taskId } ?: return
        val permissions = taskPermissions(task)
        val canChange = when (task.status) {
            TASK_STATUS_ACTIVE -> permissions.canChangeActiveApprover
            TASK_STATUS_PENDING_ACCEPTANCE -> permissions.canDelegateAcceptance
            else -> false
        }
        if (!canChange) return
        // A task already waiting for acceptance must be handed to a concrete person, so clearing
        // the approver is allowed only while the task is active.
        if (task.status == TASK_STATUS_PENDING_ACCEPTANCE && approverId == null) return
        // The no-op checks skip a write that would change nothing, and never let the assignee
        // become the approver of their own task.
        if (approverId == task.effectiveApproverId) return
        if (approverId == task.assigneeId) return

        setBusy()
        repository.updateTaskApprover(
            taskId = task.id,
            approverId = approverId,
            onSuccess = {
                completeTaskAction(
                    when {
                        task.status == TASK_STATUS_PENDING_ACCEPTANCE -> "Приёмка передана"
                        approverId == null && task.creatorId == currentProfile?.uid -> "Приёмка возвращена вам"
                        else -> "Принимающий назначен"
                    }
                )
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Checks run in order: a loaded profile, no current team, then the shape of the ID; only the
     * first failure is shown.
     */
    fun submitJoinRequest() {
        val profile = currentProfile
        val organizationId = _uiState.value.organizationId.trim()

        if (profile == null) {
            showFormError("Не удалось загрузить профиль пользователя.")
            return
        }
        if (!profile.companyId.isNullOrBlank()) {
            showFormError("Вы уже состоите в команде.")
            return
        }
        // A blank ID, an ID over 128 characters, or one containing a slash is rejected before the
        // request, so the ID can be used as a single document path segment.
        if (organizationId.isEmpty() || organizationId.length > 128 || organizationId.contains('/')) {
            showFormError("Введите ID команды.")
            return
        }

        setBusy()
        repository.submitJoinRequest(
            companyId = organizationId,
            onSuccess = {
                _uiState.update {
                    // Moves the user straight to the profile screen with a pending status; the
                    // join request listener later confirms or replaces that status.
                    it.copy(
                        screen = AppScreen.USER_PROFILE,
                        joinRequestStatus = STATUS_PENDING,
                        organizationId = "",
                        noticeMessage = "Заявка отправлена",
                        isBusy = false,
                        errorMessage = null
                    )
                }
            },
            onError = {
                showFormError(
                    if (
                        it is FirebaseFirestoreException &&
                        it.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
                    ) {
                        "Команда с таким ID не найдена."
                    } else {
                        it.errorMessage()
                    }
                )
            }
        )
    }

    /**
     * Opening another employee collapses the previous one, so at most one employee row is
     * expanded.
     */
    fun toggleEmployeeExpanded(userId: String) {
        _uiState.update {
            it.copy(
                expandedEmployeeId = if (it.expandedEmployeeId == userId) null else userId,
                errorMessage = null
            )
        }
    }

    /**
     * The text is only placed in state; the UI copies it and then calls consumeCopiedText so the
     * same text is not copied again.
     */
    fun copyOrganizationId() {
        val company = adminContext()?.second ?: return
        _uiState.update {
            it.copy(textToCopy = company.id)
        }
    }

    fun copyInvitationText() {
        val company = adminContext()?.second ?: return
        _uiState.update {
            it.copy(textToCopy = invitationText(company.id))
        }
    }

    fun consumeCopiedText() {
        _uiState.update { it.copy(textToCopy = null) }
    }

    /**
     * Every admin action starts with adminContext, which checks the admin flag against the company
     * currently in state and shows an error if the check fails.
     */
    fun approveJoinRequest(userId: String) {
        val (profile, company) = adminContext() ?: return
        setBusy()
        repository.approveJoinRequest(
            userId = userId,
            companyId = company.id,
            onSuccess = { loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS) },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * A rejection reloads nothing; in the shown code joinRequests changes only through the admin
     * join-request listener.
     */
    fun rejectJoinRequest(userId: String) {
        val (_, company) = adminContext() ?: return
        setBusy()
        repository.rejectJoinRequest(
            userId = userId,
            companyId = company.id,
            onSuccess = {
                _uiState.update {
                    it.copy(isBusy = false, errorMessage = null)
                }
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * The name comes from the settings form field, which showCompanySettings and
     * loadCompanyContext fill with the current company name.
     */
    fun saveCompanyName() {
        val (profile, company) = adminContext() ?: return
        val name = _uiState.value.companyName.trim()
        if (name.isEmpty()) {
            showFormError("Введите название команды.")
            return
        }

        setBusy()
        repository.updateCompanyName(
            companyId = company.id,
            name = name,
            onSuccess = { loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS) },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Deactivation is refused while the user still holds an admin or leader role, so roles must be
     * removed first; activation has no such check.
     */
    fun setUserActive(userId: String, isActive: Boolean) {
        val (profile, company) = adminContext() ?: return
        // A user id that is not in the loaded member list is ignored without a message.
        if (_uiState.value.users.none { it.uid == userId }) return
        if (!isActive && userId in company.adminIds) {
            showFormError("Сначала снимите роль администратора.")
            return
        }
        if (!isActive && userId in company.leaderIds) {
            showFormError("Сначала снимите роль руководителя.")
            return
        }

        setBusy()
        repository.updateUserActive(
            userId = userId,
            isActive = isActive,
            onSuccess = { loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS) },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Builds the new admin set locally and sends the whole set; for example with admins {a} and
     * removing a, the set becomes empty and the change is refused.
     */
    fun setUserAdmin(userId: String, isAdmin: Boolean) {
        val (profile, company) = adminContext() ?: return
        if (userId !in company.memberIds) return
        val targetUser = _uiState.value.users.firstOrNull { it.uid == userId } ?: return
        if (isAdmin && !targetUser.isActive) {
            showFormError("Сначала активируйте пользователя.")
            return
        }

        // Adding an id that is already present or removing one that is absent leaves the set as it
        // was, and the write still goes through updateCompanyRoles.
        val adminIds = if (isAdmin) company.adminIds + userId else company.adminIds - userId
        if (adminIds.isEmpty()) {
            showFormError("В команде должен остаться хотя бы один администратор.")
            return
        }
        updateCompanyRoles(
            profile = profile,
            company = company,
            adminIds = adminIds,
            leaderIds = company.leaderIds
        )
    }

    /**
     * Unlike the admin role, the leader set may become empty; the combined role cap is checked in
     * updateCompanyRoles.
     */
    fun setUserLeader(userId: String, isLeader: Boolean) {
        val (profile, company) = adminContext() ?: return
        if (userId !in company.memberIds) return
        val targetUser = _uiState.value.users.firstOrNull { it.uid == userId } ?: return
        if (isLeader && !targetUser.isActive) {
            showFormError("Сначала активируйте пользователя.")
            return
        }

        val leaderIds = if (isLeader) company.leaderIds + userId else company.leaderIds - userId
        updateCompanyRoles(
            profile = profile,
            company = company,
            adminIds = company.adminIds,
            leaderIds = leaderIds
        )
    }

    /**
     * Adds or removes a member from one leader's group; both users must be in the loaded member
     * list, or the call does nothing.
     */
    fun setLeaderMember(
        leaderId: String,
        memberId: String,
        assigned: Boolean
    ) {
        val (profile, company) = adminContext() ?: return
        val leader = _uiState.value.users.firstOrNull { it.uid == leaderId } ?: return
        val member = _uiState.value.users.firstOrNull { it.uid == memberId } ?: return
        if (leaderId !in company.leaderIds || !leader.isActive) {
            showFormError("Сначала назначьте активного руководителя.")
            return
        }
        if (!member.isActive || memberId !in company.memberIds) {
            showFormError("Можно назначить только активного члена команды.")
            return
        }
        // A leader cannot be assigned to themselves and admins are not placed in a leader's group;
        // both cases are skipped without a message.
        if (memberId == leaderId || memberId in company.adminIds) return

        setBusy()
        repository.setLeaderAssignment(
            companyId = company.id,
            leaderId = leaderId,
            memberId = memberId,
            assigned = assigned,
            onSuccess = { loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS) },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Saves only surname, phone and birthday; email and avatar are not sent by this call.
     */
    fun saveOwnProfile() {
        val profile = currentProfile ?: return
        val surname = _uiState.value.surname.trim()
        val phone = _uiState.value.phone.trim()

        if (surname.isEmpty()) {
            showFormError("Введите фамилию.")
            return
        }
        if (phone.length > MAX_PHONE_LENGTH) {
            showFormError("Телефон должен содержать не более $MAX_PHONE_LENGTH символов.")
            return
        }

        setBusy()
        // The updated copy is built before the write but stored as currentProfile only after
        // success, so a failed save leaves the old profile in place.
        val updatedProfile = profile.copy(
            surname = surname,
            phone = phone,
            birthday = _uiState.value.birthday
        )
        repository.updateOwnProfile(
            userId = profile.uid,
            surname = surname,
            phone = phone,
            birthday = updatedProfile.birthday,
            onSuccess = {
                currentProfile = updatedProfile
                loadCompanyContext(updatedProfile, AppScreen.ACCOUNT_SETTINGS)
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * The email is trimmed before checking and sending, while the password is sent exactly as
     * typed.
     */
    fun login() {
        val state = _uiState.value
        val email = state.email.trim()
        if (!email.isValidEmail()) {
            showFormError("Введите корректный email.")
            return
        }
        if (state.password.isBlank()) {
            showFormError("Введите пароль.")
            return
        }

        setBusy()
        // A successful login goes through routeProfile, which starts the profile and join request
        // listeners and picks the first screen.
        repository.login(
            email = email,
            password = state.password,
            onSuccess = { profile ->
                routeProfile(profile)
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Checks run in order, surname, email, password length, phone, and stop at the first failure.
     */
    fun register() {
        val state = _uiState.value
        val surname = state.surname.trim()
        val email = state.email.trim()
        val phone = state.phone.trim()

        if (surname.isEmpty()) {
            showFormError("Введите фамилию.")
            return
        }
        if (!email.isValidEmail()) {
            showFormError("Введите корректный email.")
            return
        }
        if (state.password.length < MIN_PASSWORD_LENGTH) {
            showFormError("Пароль должен содержать не менее $MIN_PASSWORD_LENGTH символов.")
            return
        }
        if (phone.length > MAX_PHONE_LENGTH) {
            showFormError("Телефон должен содержать не более $MAX_PHONE_LENGTH символов.")
            return
        }

        setBusy()
        repository.register(
            surname = surname,
            email = email,
            password = state.password,
            phone = phone,
            birthday = state.birthday,
            onSuccess = { profile ->
                routeProfile(profile)
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Creating a team routes the returned profile, which then has a team id, so routeProfile loads
     * the new company and opens the member list.
     */
    fun createCompany() {
        val profile = currentProfile
        if (profile == null) {
            showFormError("Не удалось загрузить профиль пользователя.")
            return
        }
        val companyName = _uiState.value.companyName.trim()
        if (companyName.isEmpty()) {
            showFormError("Введите название команды.")
            return
        }

        setBusy()
        repository.createCompany(
            profile = profile,
            companyName = companyName,
            onSuccess = { createdProfile ->
                routeProfile(createdProfile)
            },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Called from the loading error screen; it goes straight to restoreSession, bypassing the
     * startup guard of continueStartup.
     */
    fun retryRestoreSession() {
        restoreSession()
    }

    /**
     * Guarded by the field, so only one version listener exists; it lives until onCleared, across
     * logouts.
     */
    private fun startVersionConfigListener() {
        if (versionConfigListener != null) return
        versionConfigListener = repository.listenToAndroidVersionConfig(
            onChange = { config, isFromCache ->
                // A fresh server snapshot has authority over a cached value.
                if (isFromCache && hasServerConfirmedVersionConfig) {
                    continueStartup()
                    return@listenToAndroidVersionConfig
                }

                if (config != null) {
                    if (!isFromCache) hasServerConfirmedVersionConfig = true
                    // Cached data may only suggest an update; a required update needs a server
                    // snapshot.
                    applyVersionConfig(config, allowRequiredUpdate = !isFromCache)
                } else if (!isFromCache) {
                    // A required update stays in force when the server has no config.
                    if (_uiState.value.versionCheck.status != VersionCheckStatus.REQUIRED_UPDATE) {
                        _uiState.update {
                            it.copy(
                                versionCheck = VersionCheckState(VersionCheckStatus.UNAVAILABLE)
                            )
                        }
                    }
                } else if (_uiState.value.versionCheck.status == VersionCheckStatus.CHECKING) {
                    _uiState.update {
                        it.copy(
                            versionCheck = VersionCheckState(VersionCheckStatus.UNAVAILABLE)
                        )
                    }
                }
                continueStartup()
            },
            onError = {
                if (_uiState.value.versionCheck.status == VersionCheckStatus.CHECKING) {
                    _uiState.update {
                        it.copy(
                            versionCheck = VersionCheckState(VersionCheckStatus.UNAVAILABLE)
                        )
                    }
                }
                continueStartup()
            }
        )
    }

    /**
     * Compares the installed code with the config: below minimumVersionCode, or below
     * latestVersionCode with forceUpdate set, gives a required update when allowed; otherwise
     * being below latest gives an optional update. For example with the installed code below
     * minimum and below latest, a server config gives REQUIRED_UPDATE and a cached one gives
     * OPTIONAL_UPDATE.
     */
    private fun applyVersionConfig(
        config: VersionConfig,
        allowRequiredUpdate: Boolean
    ) {
        // Version code of this build.
        val installedVersionCode = 55693627
        val status = when {
            installedVersionCode < config.minimumVersionCode -> {
                if (allowRequiredUpdate) {
                    VersionCheckStatus.REQUIRED_UPDATE
                } else {
                    // A cached config never forces an update.
                    if (installedVersionCode < config.latestVersionCode) {
                        VersionCheckStatus.OPTIONAL_UPDATE
                    } else {
                        VersionCheckStatus.UP_TO_DATE
                    }
                }
            }
            config.forceUpdate && installedVersionCode < config.latestVersionCode -> {
                if (allowRequiredUpdate) {
                    VersionCheckStatus.REQUIRED_UPDATE
                } else if (installedVersionCode < config.latestVersionCode) {
                    VersionCheckStatus.OPTIONAL_UPDATE
                } else {
                    VersionCheckStatus.UP_TO_DATE
                }
            }
            installedVersionCode < config.latestVersionCode -> {
                VersionCheckStatus.OPTIONAL_UPDATE
            }
            else -> VersionCheckStatus.UP_TO_DATE
        }
        // Replaces the whole version state, so the dismissed flag is recomputed: it is true only
        // when the latest code equals the one recorded by dismissOptionalUpdate.
        _uiState.update {
            it.copy(
                versionCheck = VersionCheckState(
                    status = status,
                    config = config,
                    optionalUpdateDismissed = lastDismissedOptionalVersionCode == config.latestVersionCode
                )
            )
        }
    }

    /**
     * Guards session restore so repeated version snapshots do not load the profile again.
     */
    private fun continueStartup() {
        if (startupContinued) return
        startupContinued = true
        restoreSession()
    }

    /**
     * Without a signed-in user the whole state is reset to the login screen, keeping only the
     * version check.
     */
    private fun restoreSession() {
        if (!repository.hasAuthenticatedUser) {
            val versionCheck = _uiState.value.versionCheck
            _uiState.value = ElmevioTaskUiState(
                screen = AppScreen.LOGIN,
                versionCheck = versionCheck,
                isBusy = false
            )
            return
        }

        _uiState.update {
            it.copy(screen = AppScreen.LOADING, isBusy = true, errorMessage = null)
        }
        // A logout while the profile loads moves the epoch on, and the late result is dropped.
        val requestEpoch = sessionEpoch
        repository.loadCurrentProfile(
            onSuccess = { profile ->
                if (requestEpoch == sessionEpoch) routeProfile(profile)
            },
            onError = {
                if (requestEpoch == sessionEpoch) showLoadingError(it.errorMessage())
            }
        )
    }

    /**
     * Picks the screen for a profile: blocked for an inactive user, company loading for a team
     * member, or a join request screen for a user without a team. Internal rather than private, so
     * other code in the module can route a profile directly.
     */
    internal fun routeProfile(profile: UserProfile) {
        currentProfile = profile
        // Listeners are started before branching and only if none exists, so calling routeProfile
        // again from the profile listener does not register another one.
        ensureProfileListener()
        ensureJoinRequestListener()

        // A blocked user loses all team data from state, and the task and join request listeners
        // of the team are stopped.
        if (!profile.isActive) {
            stopAssignedTaskListener()
            stopPendingAcceptanceListeners()
            stopAdminJoinRequestListener()
            _uiState.update {
                it.copy(
                    screen = AppScreen.BLOCKED,
                    phone = profile.phone,
                    birthday = profile.birthday,
                    avatarUrl = profile.avatarUrl,
                    users = emptyList(),
                    tasks = emptyList(),
                    pendingAcceptanceTasks = emptyList(),
                    currentUserId = profile.uid,
                    isCurrentUserAdmin = false,
                    isBusy = false,
                    errorMessage = null
                )
            }
            return
        }

        // The screen shows loading while the company context is fetched; loadCompanyContext then
        // opens the member list.
        if (!profile.companyId.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    screen = AppScreen.LOADING,
                    password = "",
                    phone = profile.phone,
                    birthday = profile.birthday,
                    avatarUrl = profile.avatarUrl,
                    currentUserId = profile.uid,
                    isBusy = true,
                    errorMessage = null
                )
            }
            loadCompanyContext(profile, AppScreen.USERS)
            return
        }

        // A user without a team has no task or admin listeners, so any left from an earlier team
        // are removed.
        stopAssignedTaskListener()
        stopPendingAcceptanceListeners()
        stopAdminJoinRequestListener()
        // Until the first join request snapshot arrives the user waits on the loading screen; that
        // snapshot then calls routeJoinRequestState.
        if (!joinRequestLoaded) {
            _uiState.update {
                it.copy(
                    screen = AppScreen.LOADING,
                    surname = profile.surname,
                    email = profile.email,
                    password = "",
                    phone = profile.phone,
                    birthday = profile.birthday,
                    avatarUrl = profile.avatarUrl,
                    currentUserId = profile.uid,
                    isBusy = true,
                    errorMessage = null
                )
            }
            return
        }
        routeJoinRequestState(profile)
    }

    /**
     * Each profile change from the server is routed again, so losing a team, a block or a team
     * assignment takes effect at once; the check against currentProfile skips snapshots equal to
     * the stored profile.
     */
    private fun ensureProfileListener() {
        if (profileListener != null) return
        val requestEpoch = sessionEpoch
        profileListener = repository.listenToCurrentProfile(
            onChange = { profile ->
                if (requestEpoch == sessionEpoch && profile != currentProfile) {
                    routeProfile(profile)
                }
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
    }

    /**
     * Join request status changes are stored in state, and the notice is kept only when the status
     * did not change, so a stale "request sent" note disappears once the status moves on.
     */
    private fun ensureJoinRequestListener() {
        if (joinRequestListener != null) return
        val requestEpoch = sessionEpoch
        joinRequestListener = repository.listenToCurrentJoinRequest(
            onChange = { status ->
                if (requestEpoch != sessionEpoch) return@listenToCurrentJoinRequest
                joinRequestLoaded = true
                val statusChanged = status != _uiState.value.joinRequestStatus
                _uiState.update {
                    it.copy(
                        joinRequestStatus = status,
                        noticeMessage = it.noticeMessage.takeUnless { statusChanged }
                    )
                }
                // Only a profile without a team is routed by its join request status.
                currentProfile?.takeIf { it.companyId.isNullOrBlank() }
                    ?.let(::routeJoinRequestState)
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
    }

    /**
     * A null or unknown status leads to team choice; an approved request shows loading, since the
     * profile listener is expected to deliver the new team id.
     */
    private fun routeJoinRequestState(profile: UserProfile) {
        val destination = when (_uiState.value.joinRequestStatus) {
            STATUS_PENDING -> AppScreen.USER_PROFILE
            STATUS_APPROVED -> AppScreen.LOADING
            STATUS_REJECTED -> AppScreen.USER_PROFILE
            else -> AppScreen.COMPANY_CHOICE
        }
        _uiState.update {
            it.copy(
                screen = destination,
                surname = profile.surname,
                email = profile.email,
                password = "",
                phone = profile.phone,
                birthday = profile.birthday,
                avatarUrl = profile.avatarUrl,
                currentUserId = profile.uid,
                isBusy = destination == AppScreen.LOADING,
                errorMessage = null
            )
        }
    }

    /**
     * Loads company and members for a profile with a team; a profile without one is routed again
     * instead, which leads to the join request screens.
     */
    private fun loadCompanyContext(
        profile: UserProfile,
        destination: AppScreen,
        resultMessage: String? = null
    ) {
        val companyId = profile.companyId
        if (companyId.isNullOrBlank()) {
            routeProfile(profile)
            return
        }

        val requestEpoch = sessionEpoch
        repository.loadCompanyContext(
            companyId = companyId,
            onSuccess = { company, users ->
                if (requestEpoch != sessionEpoch || currentProfile?.uid != profile.uid) return@loadCompanyContext
                val isAdmin = company.isAdmin(profile.uid)
                val finalDestination = if (destination == AppScreen.COMPANY_SETTINGS && !isAdmin) {
                    AppScreen.USERS
                } else {
                    destination
                }
                if (finalDestination == AppScreen.USERS) navigationHistory.clear()
                _uiState.update {
                    it.copy(
                        screen = finalDestination,
                        surname = profile.surname,
                        email = profile.email,
                        phone = profile.phone,
                        birthday = profile.birthday,
                        avatarUrl = profile.avatarUrl,
                        companyName = company.name,
                        company = company,
                        users = users,
                        navigationLevel = if (finalDestination == AppScreen.USERS) 0 else it.navigationLevel,
                        bottomNavigationAction = if (finalDestination == AppScreen.USERS) {
                            BottomNavigationAction.NONE
                        } else {
                            it.bottomNavigationAction
                        },
                        isCurrentUserAdmin = isAdmin,
                        isBusy = false,
                        errorMessage = resultMessage
                    )
                }
                if (isAdmin) {
                    startAdminJoinRequestListener(company.id)
                } else {
                    stopAdminJoinRequestListener()
                }
                startPendingAcceptanceListeners(company.id, profile.uid)
            },
            onError = {
                if (requestEpoch == sessionEpoch) showLoadingError(it.errorMessage())
            }
        )
    }

    /**
     * Always removes any earlier listener first, so only the selected user's tasks flow into
     * state.
     */
    private fun startAssignedTaskListener(companyId: String, assigneeId: String) {
        stopAssignedTaskListener()
        val requestEpoch = sessionEpoch
        assignedTaskListener = repository.listenToAssignedTasks(
            companyId = companyId,
            assigneeId = assigneeId,
            onChange = { tasks ->
                if (requestEpoch != sessionEpoch) return@listenToAssignedTasks
                _uiState.update {
                    // Each snapshot replaces the whole task list and clears busy and error, so the
                    // first snapshot ends the busy state set when the screen opened.
                    it.copy(tasks = tasks, isBusy = false, errorMessage = null)
                }
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
    }

    private fun stopAssignedTaskListener() {
        assignedTaskListener?.remove()
        assignedTaskListener = null
    }

    /**
     * Two listeners feed the same list: tasks the user created and tasks the user must accept,
     * both limited to tasks waiting for acceptance.
     */
    private fun startPendingAcceptanceListeners(companyId: String, currentUserId: String) {
        stopPendingAcceptanceListeners()
        val requestEpoch = sessionEpoch

        creatorPendingTaskListener = repository.listenToCreatedPendingTasks(
            companyId = companyId,
            creatorId = currentUserId,
            onChange = { tasks ->
                if (requestEpoch != sessionEpoch) return@listenToCreatedPendingTasks
                creatorPendingTasks = tasks
                publishPendingAcceptanceTasks()
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
        approverPendingTaskListener = repository.listenToApproverPendingTasks(
            companyId = companyId,
            approverId = currentUserId,
            onChange = { tasks ->
                if (requestEpoch != sessionEpoch) return@listenToApproverPendingTasks
                approverPendingTasks = tasks
                publishPendingAcceptanceTasks()
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
    }

    /**
     * Replaces the list of pending join requests with each snapshot; clearing the error also
     * removes any earlier form error.
     */
    private fun startAdminJoinRequestListener(companyId: String) {
        stopAdminJoinRequestListener()
        val requestEpoch = sessionEpoch
        adminJoinRequestListener = repository.listenToPendingJoinRequests(
            companyId = companyId,
            onChange = { requests ->
                if (requestEpoch != sessionEpoch) return@listenToPendingJoinRequests
                _uiState.update { it.copy(joinRequests = requests, errorMessage = null) }
            },
            onError = {
                if (requestEpoch == sessionEpoch) showFormError(it.errorMessage())
            }
        )
    }

    /**
     * Also empties the shown requests, so a user who is no longer an admin does not keep seeing
     * them.
     */
    private fun stopAdminJoinRequestListener() {
        adminJoinRequestListener?.remove()
        adminJoinRequestListener = null
        _uiState.update { it.copy(joinRequests = emptyList()) }
    }

    /**
     * A task the current user both created and approves comes from both listeners. It is kept
     * once, and the list is sorted newest first by submission for acceptance, falling back to
     * createdAt.
     */
    private fun publishPendingAcceptanceTasks() {
        val tasks = (creatorPendingTasks + approverPendingTasks)
            .distinctBy { it.id }
            .sortedWith(PendingAcceptanceTaskComparator())
        // Only this list changes; busy and error state are left as they are.
        _uiState.update { it.copy(pendingAcceptanceTasks = tasks) }
    }

    /**
     * Clears both cached lists as well as the registrations, so a later publish cannot merge in
     * tasks of the earlier session or team.
     */
    private fun stopPendingAcceptanceListeners() {
        creatorPendingTaskListener?.remove()
        approverPendingTaskListener?.remove()
        creatorPendingTaskListener = null
        approverPendingTaskListener = null
        creatorPendingTasks = emptyList()
        approverPendingTasks = emptyList()
        _uiState.update { it.copy(pendingAcceptanceTasks = emptyList()) }
    }

    /**
     * Removes every per-session listener but not the version listener, which keeps running across
     * logins.
     */
    private fun clearSessionListeners() {
        profileListener?.remove()
        profileListener = null
        joinRequestListener?.remove()
        joinRequestListener = null
        stopAssignedTaskListener()
        stopPendingAcceptanceListeners()
        stopAdminJoinRequestListener()
    }

    /**
     * Shared by setUserAdmin and setUserLeader; the whole admin and leader sets are sent together
     * along with the current leader groups, then the company context is reloaded.
     */
    private fun updateCompanyRoles(
        profile: UserProfile,
        company: CompanyProfile,
        adminIds: Set<String>,
        leaderIds: Set<String>
    ) {
        // For example 5 admins and 4 leaders (9) pass, while adding a fifth leader (10) is refused
        // before any write.
        if (adminIds.size + leaderIds.size > MAX_CLIENT_MANAGED_ROLE_ASSIGNMENTS) {
            showFormError("Временно можно назначить не более $MAX_CLIENT_MANAGED_ROLE_ASSIGNMENTS ролей администратора и руководителя.")
            return
        }
        setBusy()
        repository.updateCompanyRoles(
            companyId = company.id,
            adminIds = adminIds,
            leaderIds = leaderIds,
            currentLeaderMemberIds = company.leaderMemberIds,
            onSuccess = { loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS) },
            onError = { showFormError(it.errorMessage()) }
        )
    }

    /**
     * Taken before leaving a screen; only screen and navigation fields are saved, not task lists
     * or company data, which are loaded again on return.
     */
    private fun rememberNavigationOrigin() {
        val state = _uiState.value
        navigationHistory.add(
            NavigationEntry(
                screen = state.screen,
                navigationLevel = state.navigationLevel,
                bottomNavigationAction = state.bottomNavigationAction,
                selectedUserId = state.selectedUser?.uid,
                taskTab = state.taskTab,
                newTaskText = state.newTaskText,
                newTaskPriority = state.newTaskPriority,
                expandedTaskId = state.expandedTaskId,
                expandedCompanySettingsSection = state.expandedCompanySettingsSection,
                expandedEmployeeId = state.expandedEmployeeId,
                expandedHelpSection = state.expandedHelpSection
            )
        )
    }

    /**
     * With empty history, for example after the app restarted on a deep screen, back goes to the
     * member list.
     */
    fun navigateBack() {
        val entry = navigationHistory.removeLastOrNull()
        if (entry == null) {
            showUsers()
            return
        }
        restoreNavigationEntry(entry)
    }

    /**
     * Each case rebuilds one screen from the snapshot and checks that it is still allowed; any
     * screen that is not handled here, or one that can no longer be shown, falls back to the
     * member list.
     */
    private fun restoreNavigationEntry(entry: NavigationEntry) {
        when (entry.screen) {
            AppScreen.USERS -> showUsers()
            AppScreen.TASKS -> {
                val company = _uiState.value.company
                // The user saved in the snapshot must still be an active member, otherwise the
                // member list is shown instead of an empty task screen.
                val target = _uiState.value.users.firstOrNull {
                    it.uid == entry.selectedUserId && it.isActive
                }
                if (company == null || target == null) {
                    showUsers()
                    return
                }
                _uiState.update {
                    it.copy(
                        screen = AppScreen.TASKS,
                        selectedUser = target,
                        tasks = emptyList(),
                        taskTab = entry.taskTab,
                        newTaskText = entry.newTaskText,
                        newTaskPriority = entry.newTaskPriority,
                        expandedTaskId = entry.expandedTaskId,
                        navigationLevel = entry.navigationLevel,
                        bottomNavigationAction = entry.bottomNavigationAction,
                        isBusy = true,
                        errorMessage = null
                    )
                }
                // Tasks are not part of the snapshot; the list is loaded again by a new listener.
                startAssignedTaskListener(company.id, target.uid)
            }
            AppScreen.ACCOUNT_SETTINGS -> {
                // Account settings are filled from the stored profile, so edits left unsaved when
                // leaving the screen are lost.
                val profile = currentProfile ?: run {
                    showUsers()
                    return
                }
                _uiState.update {
                    it.copy(
                        screen = AppScreen.ACCOUNT_SETTINGS,
                        surname = profile.surname,
                        email = profile.email,
                        phone = profile.phone,
                        birthday = profile.birthday,
                        avatarUrl = profile.avatarUrl,
                        navigationLevel = entry.navigationLevel,
                        bottomNavigationAction = entry.bottomNavigationAction,
                        isBusy = false,
                        errorMessage = null
                    )
                }
            }
            AppScreen.COMPANY_SETTINGS -> {
                val profile = currentProfile ?: run {
                    showUsers()
                    return
                }
                // Admin rights are checked again, since they may have been removed while another
                // screen was open.
                if (!_uiState.value.isCurrentUserAdmin) {
                    showUsers()
                    return
                }
                _uiState.update {
                    it.copy(
                        screen = AppScreen.COMPANY_SETTINGS,
                        navigationLevel = entry.navigationLevel,
                        bottomNavigationAction = entry.bottomNavigationAction,
                        expandedCompanySettingsSection = entry.expandedCompanySettingsSection,
                        expandedEmployeeId = entry.expandedEmployeeId,
                        isBusy = false,
                        errorMessage = null
                    )
                }
                // The company data is reloaded after the restore, which also brings back the
                // current name and join requests.
                loadCompanyContext(profile, AppScreen.COMPANY_SETTINGS)
            }
            AppScreen.HELP -> {
                _uiState.update {
                    it.copy(
                        screen = AppScreen.HELP,
                        navigationLevel = entry.navigationLevel,
                        bottomNavigationAction = entry.bottomNavigationAction,
                        expandedHelpSection = entry.expandedHelpSection,
                        isBusy = false,
                        errorMessage = null
                    )
                }
            }
            else -> showUsers()
        }
    }

    /**
     * Trims the text and uppercases only its first character if it is a lowercase letter, so "
     * call client" becomes "Call client" and "ok Go" becomes "Ok Go".
     */
    private fun normalizeTaskText(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return trimmed
        val first = trimmed.first()
        return if (first.isLowerCase()) {
            // titlecase is used because it returns a String and can differ from uppercase for a
            // few characters.
            first.titlecase() + trimmed.substring(1)
        } else {
            trimmed
        }
    }

    /**
     * Checks admin rights against the company in state; on failure it shows the error itself, so
     * callers just return on null.
     */
    private fun adminContext(): Pair<UserProfile, CompanyProfile>? {
        val profile = currentProfile
        val company = _uiState.value.company
        if (profile == null || company == null || !company.isAdmin(profile.uid)) {
            showFormError("Недостаточно прав администратора.")
            return null
        }
        return profile to company
    }

    /**
     * Clearing the error with the busy flag means a failed earlier message disappears as soon as a
     * new request starts.
     */
    private fun setBusy() {
        _uiState.update { it.copy(isBusy = true, errorMessage = null) }
    }

    /**
     * Collapses the expanded task because its status or approver has just changed and its row may
     * move between lists.
     */
    private fun completeTaskAction(message: String) {
        _uiState.update { it.copy(expandedTaskId = null, isBusy = false) }
        showActionFeedback(message)
    }

    private fun showActionFeedback(message: String) {
        nextActionFeedbackId += 1
        _uiState.update {
            it.copy(
                actionFeedback = ActionFeedback(
                    id = nextActionFeedbackId,
                    message = message
                )
            )
        }
    }

    /**
     * Every error path ends the busy state, so the UI never stays locked after a failure.
     */
    private fun showFormError(message: String) {
        _uiState.update { it.copy(isBusy = false, errorMessage = message) }
    }

    /**
     * Forces the loading screen with an error, from which retryRestoreSession can start again.
     */
    private fun showLoadingError(message: String) {
        _uiState.update {
            it.copy(screen = AppScreen.LOADING, isBusy = false, errorMessage = message)
        }
    }

    /**
     * Checks a trimmed address against the Android email pattern; the empty check runs first.
     */
    private fun String.isValidEmail(): Boolean {
        return isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    /**
     * The IllegalStateException messages are codes thrown by the repository. A broken company
     * document has its own message; any other code falls back to the profile-loading error.
     */
    private fun Exception.errorMessage(): String {
        return when (this) {
            is FirebaseAuthWeakPasswordException -> {
                "Пароль слишком простой. Используйте не менее $MIN_PASSWORD_LENGTH символов."
            }
            is FirebaseAuthUserCollisionException -> "Этот email уже зарегистрирован."
            is FirebaseAuthInvalidCredentialsException, is FirebaseAuthInvalidUserException -> {
                "Неверный email или пароль."
            }
            is FirebaseNetworkException -> "Нет соединения с интернетом."
            is FirebaseFirestoreException -> when (code) {
                FirebaseFirestoreException.Code.PERMISSION_DENIED -> "Нет доступа к данным Firestore."
                FirebaseFirestoreException.Code.UNAVAILABLE,
                FirebaseFirestoreException.Code.DEADLINE_EXCEEDED -> "Нет соединения с интернетом."
                else -> "Ошибка Firestore. Попробуйте ещё раз."
            }
            is IllegalStateException -> when (message) {
                "USER_ALREADY_JOINED" -> "Пользователь уже состоит в команде."
                "JOIN_REQUEST_PENDING" -> "Заявка уже отправлена и ожидает решения."
                "JOIN_REQUEST_NOT_PENDING" -> "Заявка уже обработана."
                "ADMIN_REQUIRED" -> "Недостаточно прав администратора."
                "MEMBERSHIP_CONFLICT" -> "Данные члена команды противоречат данным команды."
                "COMPANY_INVALID" -> "Не удалось загрузить данные команды."
                else -> "Не удалось загрузить профиль пользователя."
            }
            else -> "Что-то пошло не так. Попробуйте ещё раз."
        }
    }

    /**
     * The raw string is indented like the code; trimIndent removes the shared indentation and the
     * leading and trailing blank lines.
     */
    private fun invitationText(companyId: String): String {
        return """
        Вас приглашают присоединиться к команде в приложении Elmevio-task.

        1. Установите приложение.
        2. Зарегистрируйтесь.
        3. Выберите «Ввести ID команды».
        4. Введите ID:

        $companyId

        После отправки заявки администратор команды подтвердит ваше присоединение.
    """.trimIndent()
    }

    /**
     * Moves the epoch on first, so callbacks arriving after clearing are ignored, then removes
     * every listener including the version listener, which nothing else removes.
     */
    override fun onCleared() {
        sessionEpoch += 1
        clearSessionListeners()
        versionConfigListener?.remove()
        versionConfigListener = null
        super.onCleared()
    }
}
