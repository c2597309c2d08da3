/*
 * Keeps the new-task draft in TeamBootstrapUiState and turns it into a create request. Edits go
 * through editCreationDraft, which marks the draft started, bumps its generation and seeds the
 * delegated-private default. beginCreationAttempt records an attempt built from taskDraftPayload
 * and stamped with that generation. completeCreationDraft clears the draft only while the
 * generation and payload still match. creationMode derives the access mode the payload sends.
 * Every function returns a new state, and the input comes back unchanged when a guard fails.
 */
package ru.elmevio.task.team

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.PlanningTimesEditor
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.TaskRolePolicy
import ru.elmevio.task.viewmodel.TaskTab

// Seeds the delegated-private default of a started draft from the saved planning times.
internal fun captureCreationDefault(state: TeamBootstrapUiState): TeamBootstrapUiState {
    // Fills the default only once per draft. A value that is already set, including an explicit
    // false, is never overwritten.
    if (!state.newTaskDraftStarted || state.newTaskDelegatedPrivate != null) return state
    // Without an active membership there is no current user to compare, so nothing is seeded.
    val active = state.membership as? TeamMembershipState.ActiveMembership ?: return state
    // Saved planning times count only when they were loaded for the signed-in user.
    if (state.planningTimesOwnerId != active.currentUserId) return state
    // With no saved planning times yet, the default stays null and a later call can still fill it.
    val saved = state.planningTimes.saved ?: return state
    return state.copy(
        newTaskDelegatedPrivate = saved.delegatedPrivate,
    )
}

/**
 * Every edit starts the draft and bumps its generation, so any attempt begun before the edit no
 * longer matches in completeCreationDraft.
 */
internal fun editCreationDraft(
    state: TeamBootstrapUiState,
    change: (TeamBootstrapUiState) -> TeamBootstrapUiState,
): TeamBootstrapUiState = captureCreationDefault(change(state).copy(newTaskDraftStarted = true, newTaskDraftGeneration = state.newTaskDraftGeneration + 1))

/**
 * Applies an edit to the planning times, then reseeds the draft default. This lets newly saved
 * times fill newTaskDelegatedPrivate for a draft that is already started.
 */
internal fun updateCreationPlanningTimes(
    state: TeamBootstrapUiState,
    uid: String,
    update: PlanningTimesEditor.() -> PlanningTimesEditor,
): TeamBootstrapUiState {
    // Times loaded for a different user are left unchanged.
    if (state.planningTimesOwnerId != uid) return state
    // With no active membership the safe cast gives null, which never equals uid, so the state is
    // returned unchanged.
    if ((state.membership as? TeamMembershipState.ActiveMembership)?.currentUserId != uid) return state
    return captureCreationDefault(state.copy(planningTimes = state.planningTimes.update()))
}

/**
 * Builds a create attempt from the current draft, stamped with the draft generation that
 * completeCreationDraft later compares.
 */
internal fun beginCreationAttempt(state: TeamBootstrapUiState, attempts: TaskWriteAttempts): TaskWriteAttempt {
    // Precondition: the membership must be active, or the cast throws.
    val active = state.membership as TeamMembershipState.ActiveMembership
    // Throws IllegalStateException when no edit has started the draft.
    check(state.newTaskDraftStarted)
    // A task for someone else needs either an explicit mode or a loaded delegated-private default.
    check(((state.newTaskAssigneeId ?: active.currentUserId) == active.currentUserId) || state.newTaskMode != null || state.newTaskDelegatedPrivate != null)
    // taskId and version are null because the task does not exist yet, so taskWriteParameters
    // flattens this payload into top-level keys.
    return attempts.begin(
        userId = active.currentUserId,
        teamId = active.team.id,
        taskId = null,
        version = null,
        action = "create_with_members",
        payload = taskDraftPayload(state),
        creationGeneration = state.newTaskDraftGeneration,
    )
}

/**
 * Clears the draft after a create succeeds, unless the user has changed it since the attempt
 * began.
 */
internal fun completeCreationDraft(
    state: TeamBootstrapUiState,
    attempt: TaskWriteAttempt,
    createdTaskId: String,
): TeamBootstrapUiState {
    // Without an active membership the draft is kept as it is.
    val active = state.membership as? TeamMembershipState.ActiveMembership ?: return state
    // Clear the draft only if this attempt was built from the draft as it stands now. If the draft
    // was at generation 4 when the attempt began and was edited since (now 5), or its payload
    // changed, the user's newer input is kept.
    val sameIntent = attempt.action in setOf("create_with_members", "create_planned", "create") &&
        attempt.taskId == null &&
        attempt.userId == active.currentUserId &&
        attempt.teamId == active.team.id &&
        state.newTaskDraftStarted &&
        attempt.creationGeneration == state.newTaskDraftGeneration &&
        taskDraftPayload(state) == attempt.payload
    if (!sameIntent) return state
    // The reset also advances the generation, so an older attempt that finishes later cannot match
    // the fresh empty draft. The view returns to the active tab.
    return state.copy(
        newTaskAssigneeId = null,
        newTaskAuthorizerId = null,
        newTaskAcceptorId = null,
        newTaskMode = null,
        newTaskObserverIds = emptyList(),
        newTaskAuthorizerIds = emptyList(),
        newTaskText = "",
        newTaskPriority = TaskPriority.NORMAL,
        newTaskIsPrivate = true,
        newTaskDelegatedPrivate = null,
        newTaskPlanChoice = TaskDueChoice.TODAY,
        newTaskDueLocal = null,
        newTaskDraftStarted = false,
        newTaskDraftGeneration = state.newTaskDraftGeneration + 1,
        taskTab = TaskTab.ACTIVE,
    )
}

/**
 * Uses the explicit mode when one is set. Otherwise it picks personal for self, private when the
 * delegated default is true, and work in all other cases. A personal result is then demoted to
 * private when it cannot stay personal. Example: another assignee, no mode and a false default
 * give WORK.
 */
internal fun creationMode(state: TeamBootstrapUiState): TaskAccessMode {
    val ownerId = (state.membership as? TeamMembershipState.ActiveMembership)?.currentUserId
    // With no assignee picked, the current user is assumed. With no active membership both sides
    // are null, and the task counts as self.
    val isSelf = (state.newTaskAssigneeId ?: ownerId) == ownerId
    val mode = state.newTaskMode ?: when {
        isSelf -> TaskAccessMode.PERSONAL
        // A null default falls through to WORK, the same as false.
        state.newTaskDelegatedPrivate == true -> TaskAccessMode.PRIVATE
        else -> TaskAccessMode.WORK
    }
    // Observers or a foreign acceptor make a personal task private.
    val hasLegacyWorkMarkers = state.newTaskObserverIds.isNotEmpty() ||
        (state.newTaskAcceptorId != null && state.newTaskAcceptorId != ownerId)
    // A personal task cannot have another assignee, observers or a foreign acceptor, so it becomes
    // private.
    return if (mode == TaskAccessMode.PERSONAL && (!isSelf || hasLegacyWorkMarkers)) TaskAccessMode.PRIVATE else mode
}

/**
 * Opens the task screen for one member, only if that member is active and not deleted, and clears
 * any message.
 */
internal fun selectTaskMember(
    state: TeamBootstrapUiState,
    memberId: String,
    resetTab: Boolean,
): TeamBootstrapUiState {
    val active = state.membership as? TeamMembershipState.ActiveMembership ?: return state
    // An unknown, inactive or deleted member leaves the state unchanged.
    active.members.firstOrNull { member ->
        member.id == memberId && member.isActive && member.deletedAt == null
    } ?: return state
    return state.copy(
        screen = SupabaseTeamScreen.TASKS,
        selectedTaskMemberId = memberId,
        taskTab = if (resetTab) TaskTab.ACTIVE else state.taskTab,
        message = null,
    )
}

/**
 * Builds the JSON body for the create command. Equal drafts always give equal objects, which
 * completeCreationDraft relies on to detect a changed draft.
 */
internal fun taskDraftPayload(draft: TeamBootstrapUiState): JsonObject = buildJsonObject {
    // Without an active membership, currentUserId is null, and so is the target assignee unless
    // one was picked.
    val currentUserId = (draft.membership as? TeamMembershipState.ActiveMembership)?.currentUserId
    val assigneeId = draft.newTaskAssigneeId ?: currentUserId
    put("target_assignee_id", assigneeId)
    // The text is normalized here, so two drafts count as the same intent when their normalized
    // text matches.
    put("task_text", normalizeTaskText(draft.newTaskText))
    put("task_priority", draft.newTaskPriority.value)
    // The derived mode is sent instead of newTaskMode, so a null mode still yields a concrete
    // value. The next put drops the acceptor to null when it is the current user.
    put("access_mode", creationMode(draft).value)
    put(
        "acceptor_id",
        draft.newTaskAcceptorId?.takeIf { it != currentUserId },
    )
    put(
        "authorization_user_ids",
        JsonArray(
            if (assigneeId == currentUserId) {
                // Self-assigned tasks never send authorizers.
                emptyList()
            } else {
                // Deduplicating and sorting keeps the payload stable whatever the pick order, so
                // the payload equality check in completeCreationDraft holds.
                draft.newTaskAuthorizerIds.distinct().sorted().map { JsonPrimitive(it) }
            },
        ),
    )
    // Observers are deduplicated and sorted even on self-assigned tasks.
    put(
        "observer_user_ids",
        JsonArray(
            draft.newTaskObserverIds.distinct().sorted().map { JsonPrimitive(it) },
        ),
    )
    // The choice is sent by its enum name.
    put("plan_choice", draft.newTaskPlanChoice.name)
    // A local due time is sent only for DATE.
    put("selected_local", draft.newTaskDueLocal.takeIf { draft.newTaskPlanChoice == TaskDueChoice.DATE })
}

/**
 * Changes the draft's assignee after several checks. On a role conflict or a missing access
 * default, it sets a message instead of the assignee.
 */
internal fun selectCreationAssignee(state: TeamBootstrapUiState, userId: String): TeamBootstrapUiState {
    val active = state.membership as? TeamMembershipState.ActiveMembership ?: return state
    // No assignee change while a request or task write is in flight.
    if (state.isBusy || state.hasPendingTaskWrite) return state
    // The chosen user must be an active, undeleted member. Otherwise nothing changes and no
    // message is shown.
    if (active.members.none { it.id == userId && it.isActive && it.deletedAt == null }) return state
    // A policy error becomes the message and leaves the draft, including its generation,
    // untouched.
    TaskRolePolicy.assigneeError(userId, state.newTaskAuthorizerIds, active.currentUserId)?.let { error ->
        return state.copy(message = error)
    }
    val isSelf = userId == active.currentUserId
    // An identity edit still starts the draft, bumps the generation and tries to seed the default.
    val edited = editCreationDraft(state) { it }
    // The generation bump above is kept even when this returns an error.
    if (!isSelf && edited.newTaskMode == null && edited.newTaskDelegatedPrivate == null) {
        // The message says the access preference is loading and asks the user to pick the assignee
        // again. The assignee is not set.
        return edited.copy(
            message = "Загружаем предпочтение доступа. Повторите выбор исполнителя после загрузки.",
        )
    }
    // Choosing yourself clears the authorizers, since self-assigned tasks send none.
    // newTaskIsPrivate is then recomputed from the new mode, and any mode except WORK counts as
    // private.
    return edited.copy(
        newTaskAssigneeId = userId,
        newTaskAuthorizerId = if (isSelf) null else state.newTaskAuthorizerId,
        newTaskAuthorizerIds = if (isSelf) emptyList() else state.newTaskAuthorizerIds,
        message = null,
    ).let { updated -> updated.copy(newTaskIsPrivate = creationMode(updated) != TaskAccessMode.WORK) }
}
