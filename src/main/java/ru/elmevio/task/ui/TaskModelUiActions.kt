package ru.elmevio.task.ui

import kotlinx.serialization.json.JsonObject
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.team.TaskTextWriteResult

/**
 * Data-class equality covers every field, and lambdas compare by instance, so rebuilding a
 * callback makes an otherwise identical value unequal. Trailing parameters have defaults, null,
 * empty lists or no-op callbacks, so callers may omit creation and field-editing support. The
 * default onSaveField returns null, so nothing is dispatched unless a caller supplies its own,
 * while the other save callbacks return the started command's id, or null when nothing started.
 */
data class TaskModelUiActions(
    val zone: String,
    val mode: TaskAccessMode,
    val dueLocal: String?,
    val planChoice: TaskDueChoice,
    val authorizerId: String?,
    val onModeChanged: (TaskAccessMode) -> Unit,
    val onPlanChoiceChanged: (TaskDueChoice, String) -> Unit,
    val onAuthorizerChanged: (String) -> Unit,
    val onCommand: (String, String, JsonObject) -> Unit,
    val onSearch: (String) -> Unit,
    val onShowTeam: () -> Unit,
    val onTeamSettings: (String, Boolean) -> Unit,
    val onReport: (String, String) -> Unit,
    val onFeedback: (String) -> Unit,
    val onSubmitTime: (String, Long, Long) -> Unit,
    val onCancelTime: () -> Unit,
    val onRetryTaskWrite: () -> Unit,
    val onEditDraft: (String, Long, JsonObject) -> String?,
    val savedDraftCommandId: String?,
    val savedDraftTaskId: String?,
    val onSaveDue: (String, Long, JsonObject) -> String?, val savedDueCommandId: String?, val savedDueTaskId: String?,
    val onSaveText: (String, Long, String) -> String?, val textWriteResult: TaskTextWriteResult?,
    val onSendMessage: (String, String) -> String?, val sentMessageCommandId: String?, val sentMessageTaskId: String?,
    val writeError: String?,
    val hasPendingWrite: Boolean,
    val creationAssigneeId: String?=null,val creationAcceptorId:String?=null,val creationAuthorizerIds:List<String> = emptyList(),val creationObserverIds:List<String> = emptyList(),val creationAuthorId:String?=null,val onCreationAssigneeChanged:(String)->Unit={},val onCreationAcceptorChanged:(String?)->Unit={},val onCreationAuthorizersChanged:(List<String>)->Unit={},val onCreationObserversChanged:(List<String>)->Unit={},
    val onSaveField: (String, String, Long, JsonObject) -> String? = { _, _, _, _ -> null }, val fieldResult: TaskFieldResult? = null,
    val onArchiveCompleted: () -> Unit = {}, val planningTimes: PlanningTimes? = null,
    val onWorkspaceRefresh: () -> Unit = {},
)
