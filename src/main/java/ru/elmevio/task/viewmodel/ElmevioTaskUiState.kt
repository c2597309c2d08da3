/*
 * Holds in one immutable value the whole state that the screens render: profile and company
 * fields, member lists and join requests, task lists and the new-task draft, which panels are
 * expanded, and the notice, busy and error values.
 */
package ru.elmevio.task.viewmodel

import java.util.Date
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.model.VersionCheckState

/**
 * Every property has a default, so the no-argument instance starts on AppScreen.LOADING with
 * isBusy true, empty lists, blank strings and null for every optional value. Because all
 * properties are val, any change means building a new instance, for example with the generated
 * copy(), and equality compares every property.
 */
data class ElmevioTaskUiState(
    val screen: AppScreen = AppScreen.LOADING,
    val surname: String = "",
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    val birthday: Date? = null,
    val avatarUrl: String? = null,
    val companyName: String = "",
    val organizationId: String = "",
    val company: CompanyProfile? = null,
    val users: List<UserProfile> = emptyList(),
    val joinRequests: List<JoinRequest> = emptyList(),
    val selectedUser: UserProfile? = null,
    val tasks: List<Task> = emptyList(),
    val pendingAcceptanceTasks: List<Task> = emptyList(),
    val taskTab: TaskTab = TaskTab.ACTIVE,
    val newTaskText: String = "",
    val newTaskPriority: TaskPriority = TaskPriority.NORMAL,
    val newTaskIsPrivate: Boolean = false,
    val expandedTaskId: String? = null,
    val isTaskProfileExpanded: Boolean = false,
    val navigationLevel: Int = 0,
    val bottomNavigationAction: BottomNavigationAction = BottomNavigationAction.NONE,
    val expandedCompanySettingsSection: CompanySettingsSection? = null,
    val expandedEmployeeId: String? = null,
    val expandedHelpSection: HelpSection? = null,
    val joinRequestStatus: String? = null,
    val textToCopy: String? = null,
    val noticeMessage: String? = null,
    val actionFeedback: ActionFeedback? = null,
    val versionCheck: VersionCheckState = VersionCheckState(),
    val currentUserId: String = "",
    val isCurrentUserAdmin: Boolean = false,
    val isBusy: Boolean = true,
    val errorMessage: String? = null
)
