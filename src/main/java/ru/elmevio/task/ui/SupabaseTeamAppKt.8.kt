package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.viewmodel.AppScreen
import ru.elmevio.task.viewmodel.BottomNavigationAction
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Повторное нажатие на выбранный пункт справки сворачивает его.
private fun toggleHelpSelection(
    helpIndex: Int,
    selectedHelpIndex: MutableState<Int?>
) {
    selectedHelpIndex.value =
        if (selectedHelpIndex.value == helpIndex) {
            null
        } else {
            helpIndex
        }
}

fun buildIdentificationText(): String {
    val commitSha = "9e26c0fbb53bccda8468c4185a9b5db5e17ca369"
        .take(7)

    return "Версия: 1.0.0\n" +
            "Build: 55693627\n" +
            "Commit: $commitSha"
}

// Собирает состояние экрана задач из данных активной команды.
private fun TeamBootstrapUiState.toTaskUiState(
    membership: TeamMembershipState.ActiveMembership
): ElmevioTaskUiState {
    // members are used only when knownProfiles is empty, never merged with it.
    val profiles = membership.knownProfiles
        .ifEmpty {
            membership.members
        }
        .map { member ->
            UserProfile(
                uid = member.id,
                fullName = member.surname,
                email = member.email,
                companyId = membership.team.id,
                isActive = member.isActive,
                phoneNumber = member.phone,
                birthdayDate = member.birthday
                    .toBirthdayDate(),
                avatarFileId = member.avatarPath,
                deletedAt = member.deletedAt
                    ?.toServerDate(),
            )
        }

    // Prefers the member already chosen for the task view, then the current user; stays null if
    // neither id is among the profiles.
    val selectedProfile = profiles
        .firstOrNull { profile ->
            profile.uid ==
                    selectedTaskMemberId
        }
        ?: profiles
            .firstOrNull { profile ->
                profile.uid ==
                        membership.currentUserId
            }

    // memberUids comes from members, not from the profiles list, so it can differ from
    // companyMembers; the linked set keeps member order and drops repeated ids.
    val company = CompanyProfile(
        id = membership.team.id,
        name = membership.team.name,
        adminUid = membership.team.createdBy,
        status = membership.team.status,
        adminUids = membership.adminIds,
        leaderUids = membership.leaderIds,
        memberUids = membership.members
            .mapTo(linkedSetOf()) { member ->
                member.id
            },
        leaderMemberIds = membership.leaderMemberIds,
        timezoneName = membership.team.timezoneName,
        timeTrackingEnabled = membership.team.timeTrackingEnabled,
    )

    // allTasks keeps every task, while tasks holds only those with status "pending_acceptance".
    return ElmevioTaskUiState(
        currentScreen = AppScreen.TASKS,
        companyProfile = company,
        companyMembers = profiles,
        joinRequests = membership.pendingJoinRequests
            .map { request ->
                JoinRequest(
                    id = request.requestId,
                    companyId = membership.team.id,
                    createdAt = request.createdAt
                        .toServerDate(),
                    status = "pending",
                    displayName =
                    request.displayName,
                )
            },
        selectedTaskProfile = selectedProfile,
        allTasks = tasks,
        tasks = tasks
            .filter { task ->
                task.status ==
                        "pending_acceptance"
            },
        taskTab = taskTab,
        newTaskText =
        newTaskText,
        newTaskPriority =
        newTaskPriority,
        newTaskIsPrivate =
        newTaskIsPrivate,
        expandedTaskId =
        expandedTaskId,
        isTaskProfileExpanded =
        isTaskProfileExpanded,
        selectedBottomTab = 1,
        selectedBottomAction =
        BottomNavigationAction.HOME,
        currentUserId = membership.currentUserId,
        isAdminInCompany =
        membership.currentUserId in membership.adminIds,
        isBusy = isBusy,
        message = message,
    )
}

// Разбирает дату рождения в формате ISO; при ошибке возвращает null.
private fun String?.toBirthdayDate(): Date? {
    return this
        ?.let { value ->
            runCatching {
                // The date is taken at midnight in the device's current time zone, so the same
                // string can give a different instant on another device. Any value LocalDate.parse
                // rejects becomes null instead of failing the whole state.
                LocalDate.parse(value)
                    .atStartOfDay(
                        ZoneId.systemDefault(),
                    )
                    .toInstant()
                    .let { instant ->
                        Date.from(instant)
                    }
            }.getOrNull()
        }
}

// Разбирает серверную метку времени в формате ISO-8601.
private fun String.toServerDate(): Date {
    // Unlike toBirthdayDate, a value Instant.parse rejects throws here, so one bad timestamp fails
    // the whole state build.
    return Date.from(
        Instant.parse(this),
    )
}
