package ru.elmevio.task.team

import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskWorkReport
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.viewmodel.TaskPermissions

fun realtimeStateAfter(transition: TeamRealtimeTransition): TeamRealtimeState =
    when (transition) {
        TeamRealtimeTransition.START -> TeamRealtimeState.CONNECTING
        TeamRealtimeTransition.SUBSCRIBED -> TeamRealtimeState.SUBSCRIBED
        TeamRealtimeTransition.RETRY -> TeamRealtimeState.RETRYING
        TeamRealtimeTransition.STOP -> TeamRealtimeState.DISCONNECTED
    }

/**
 * A null assignee never matches, so such tasks default to not private.
 */
fun defaultTaskPrivacy(assigneeId: String?, currentUserId: String): Boolean =
    assigneeId == currentUserId

fun normalizeTeamName(value: String): String? {
    val trimmed = value.trim()
    // The 200-character limit applies after trimming; null signals an invalid name.
    if (trimmed.isEmpty() || trimmed.length > 200) return null
    return trimmed
}

fun normalizeProfileDraft(surname: String, phone: String, birthday: Date?): NormalizedProfileDraft? {
    val normalizedSurname = surname.trim()
    val normalizedPhone = phone.trim()
    // Surname is required, but an empty phone passes.
    if (
        normalizedSurname.isEmpty()
        || normalizedSurname.length > 100
        || normalizedPhone.length > 30
    ) {
        return null
    }
    return NormalizedProfileDraft(
        surname = normalizedSurname,
        phone = normalizedPhone,
        birthday = birthday?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString()
    )
}

internal fun TeamMembershipState.ActiveMembership.userProfiles(): List<UserProfile> =
    members.map { member ->
        UserProfile(
            uid = member.id,
            surname = member.surname,
            email = member.email,
            companyId = team.id,
            isActive = true,
            phone = member.phone,
            birthday = member.birthday?.toLocalDateValue(),
            avatarUrl = member.avatarPath
        )
    }

internal fun TeamMembershipState.ActiveMembership.currentUserProfile(): UserProfile? =
    userProfiles().firstOrNull { profile -> profile.uid == currentUserId }

internal fun TeamMembershipState.ActiveMembership.companyProfile(): CompanyProfile =
    CompanyProfile(
        id = team.id,
        name = team.name,
        createdBy = team.createdBy,
        status = team.status,
        adminIds = adminIds,
        leaderIds = leaderIds,
        memberIds = members.mapTo(LinkedHashSet()) { it.id },
        leaderMemberIds = leaderMemberIds,
        timezoneName = team.timezoneName,
        timeTrackingEnabled = team.timeTrackingEnabled
    )

/**
 * Keeps only report entries for closed, non-personal tasks the current admin or leader may see;
 * leaders additionally see only entries of their own members.
 */
fun retainAccessibleTaskReport(
    report: TaskWorkReport?,
    tasks: List<Task>,
    membership: TeamMembershipState.ActiveMembership?
): TaskWorkReport? {
    val source = report ?: return null
    val teamMembership = membership ?: return null
    val isAdmin = teamMembership.adminIds.contains(teamMembership.currentUserId)
    val isDepartmentLeader = teamMembership.leaderIds.contains(teamMembership.currentUserId)
    // Users who are neither admin nor leader get null rather than an empty report.
    if (!isAdmin && !isDepartmentLeader) return null
    val tasksById = tasks.associateBy(Task::id)
    val visibleEntries = source.entries.filter { entry ->
        val task = tasksById[entry.taskId] ?: return@filter false
        // An entry whose closedAt differs from the task's current closedAt comes from an earlier
        // closing of a task since reopened, so it is dropped along with open and personal tasks.
        if (!task.isClosed || task.closedAt != entry.closedAt || task.accessMode == TaskAccessMode.PERSONAL) {
            return@filter false
        }
        if (task.isHidden) {
            val rights = task.actionRights
            // Null action rights count as not a participant, so hidden tasks without rights are
            // always excluded.
            if (rights?.isParticipant != true) return@filter false
        }
        // A leader keeps only entries of users listed under the leader's own id; with no such key
        // the set is empty and every entry is dropped.
        isAdmin || entry.userId in teamMembership.leaderMemberIds[teamMembership.currentUserId].orEmpty()
    }
    return source.copy(entries = visibleEntries)
}

fun isTaskCommandAllowed(action: String, rights: TaskPermissions): Boolean {
    // Unknown action strings are never allowed; some actions accept either of two rights.
    return when (action) {
        "accept" -> rights.canAccept
        "set_acceptor" -> rights.canChangeActiveApprover || rights.canDelegateAcceptance
        "add_observer" -> rights.canAddObserver
        "authorize" -> rights.canDecideAuthorization
        "cancel_rejected_task" -> rights.canCancelRejectedTask
        "complete_as_author" -> rights.canCompleteAsAuthor
        "edit_text" -> rights.canEditContent
        "emergency_close" -> rights.canEmergencyClose
        "message" -> rights.canWriteMessage
        "remove_observer" -> rights.canRemoveObserver
        "reopen", "return" -> rights.canReturn
        "resubmit_authorization" -> rights.canResubmitAuthorization
        "set_assignee" -> rights.canChangeAssignee
        "set_authorizer" -> rights.canSetAuthorization || rights.canDelegateAuthorization
        "set_authorizers" -> rights.canSetAuthorization
        "set_due" -> rights.canChangeDue
        "set_observers" -> rights.canAddObserver || rights.canRemoveObserver
        "set_plan", "snooze" -> rights.canPlan
        "set_privacy", "set_visibility" -> rights.canChangeVisibility
        "submit" -> rights.canCompleteActive
        else -> false
    }
}

private fun taskCommandFeedback(action: String): String = when (action) {
    "accept" -> "Задача завершена для всех"
    "complete_as_author" -> "Задача завершена для всех"
    "reopen", "return" -> "Задача возвращена в работу"
    "submit" -> "Результат сохранён"
    "message" -> "Сообщение добавлено"
    "set_plan" -> "Время «Напомнить» сохранено"
    "authorize" -> "Решение сохранено"
    else -> "Изменения сохранены"
}

/**
 * Any string that is not an ISO local date yields null instead of throwing.
 */
internal fun String.toLocalDateValue(): Date? = runCatching {
    Date.from(
        LocalDate.parse(this)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
    )
}.getOrNull()

fun normalizeTaskText(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return trimmed
    // Only the first character changes, so "buy milk" becomes "Buy milk"; titlecase may return
    // more than one character.
    return if (trimmed[0].isLowerCase()) {
        trimmed[0].titlecase() + trimmed.substring(1)
    } else {
        trimmed
    }
}
