/*
 * Holds the whole state of a team screen in one immutable value. It covers membership, account
 * profile fields, navigation and expanded sections, invitation results, the team's tasks and the
 * draft of a new task. It also keeps ids that pair saved or sent commands with the tasks they
 * touched. Every property is a val with a default, so a change goes through the generated copy,
 * which yields a new instance with the other fields carried over. The generated equals compares
 * every property, so two states match only when all of them do.
 */
package ru.elmevio.task.team

import java.util.Date
import ru.elmevio.task.model.PlanningTimesEditor
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.model.TaskLifecycleProjection
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.TaskWorkReport
import ru.elmevio.task.ui.TaskFieldResult
import ru.elmevio.task.viewmodel.ActionFeedback
import ru.elmevio.task.viewmodel.TaskTab

/**
 * Built with no arguments, the state starts with membership Loading, screen HOME, tab ACTIVE,
 * priority NORMAL, plan choice TODAY and realtime DISCONNECTED. It is not busy, no form or
 * boundary is shown, and every list is empty. Each nullable selection, expanded id, command id and
 * result is null, meaning none is set. The two Long counters start at 0, and
 * completionRequestAction starts as "submit".
 */
data class TeamBootstrapUiState(
    val membership: TeamMembershipState = TeamMembershipState.Loading,
    val teamName: String = "",
    val accountSurname: String = "",
    val accountPhone: String = "",
    val accountBirthday: Date? = null,
    val planningTimesOwnerId: String? = null,
    val planningTimes: PlanningTimesEditor = PlanningTimesEditor(),
    val isBusy: Boolean = false,
    val message: String? = null,
    val accountDeletionError: String? = null,
    val createFormVisible: Boolean = false,
    val joinBoundaryVisible: Boolean = false,
    val screen: SupabaseTeamScreen = SupabaseTeamScreen.HOME,
    val expandedSettingsSection: SupabaseTeamSettingsSection? = null,
    val expandedRoleMemberId: String? = null,
    val createdInvitationUrl: String? = null,
    val createdInvitationExpiresAt: String? = null,
    val invitationShareText: String? = null,
    val tasks: List<Task> = emptyList(),
    val selectedTaskMemberId: String? = null,
    val taskTab: TaskTab = TaskTab.ACTIVE,
    val newTaskText: String = "",
    val newTaskPriority: TaskPriority = TaskPriority.NORMAL,
    val newTaskIsPrivate: Boolean = false,
    val expandedTaskId: String? = null,
    val isTaskProfileExpanded: Boolean = false,
    val taskFeedback: ActionFeedback? = null,
    val taskRevealRequestId: String? = null,
    val lifecycleProjection: TaskLifecycleProjection? = null,
    val completionEntries: List<CompletionEntry> = emptyList(),
    val newTaskDueLocal: String? = null,
    val newTaskPlanChoice: TaskDueChoice = TaskDueChoice.TODAY,
    val newTaskMode: TaskAccessMode? = null,
    val newTaskDelegatedPrivate: Boolean? = null,
    val newTaskDraftStarted: Boolean = false,
    val newTaskDraftGeneration: Long = 0L,
    val newTaskAuthorizerId: String? = null,
    val newTaskAssigneeId: String? = null,
    val newTaskAcceptorId: String? = null,
    val newTaskAuthorizerIds: List<String> = emptyList(),
    val newTaskObserverIds: List<String> = emptyList(),
    val taskRetryPrompt: Long = 0L,
    val hasPendingTaskWrite: Boolean = false,
    val savedTaskDraftCommandId: String? = null,
    val archiveHapticReceipt: String? = null,
    val taskFieldResult: TaskFieldResult? = null,
    val savedTaskDraftTaskId: String? = null,
    val savedTaskDueCommandId: String? = null,
    val savedTaskDueTaskId: String? = null,
    val taskTextWriteResult: TaskTextWriteResult? = null,
    val sentTaskMessageCommandId: String? = null,
    val sentTaskMessageTaskId: String? = null,
    val searchedTaskId: String? = null,
    val taskReport: TaskWorkReport? = null,
    val completionRequestTaskId: String? = null,
    val completionRequestAction: String = "submit",
    val realtimeState: TeamRealtimeState = TeamRealtimeState.DISCONNECTED
)
