// Local stand-in for the Supabase backend, written from the app's callers (team/SupabaseTaskRepository,
// TaskWriteHelpers, the task screens' payloads): the workspace listings with per-task permissions
// computed for the caller from the roles the data gives, search by number, team task settings, the
// time report, and every task write (create, task_command actions, draft edit, reverse completion,
// archive). Each write checks the expected version, bumps it, and a repeated command_id returns the
// first result. Task rows use the snake_case keys of TaskRow; result objects use camelCase.
package stubs.supabase

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private fun Store.visible(t: Task, uid: String) =
    t.deletedAt == null && activeMember(t.teamId, uid) && (!t.hidden() || uid in t.participants())

fun Store.visibleTask(uid: String, id: String?): Task =
    tasks[id]?.takeIf { visible(it, uid) } ?: fail("TASK_NOT_FOUND")

/** The section of a moment in the team's zone: past and today in TODAY, as the app groups them. */
private fun section(at: Instant?, zone: ZoneId): String {
    if (at == null) return "UNSCHEDULED"
    val today = LocalDate.now(zone)
    val day = at.atZone(zone).toLocalDate()
    return when {
        day <= today -> "TODAY"
        day == today.plusDays(1) -> "TOMORROW"
        else -> "UPCOMING"
    }
}

private fun closed(t: Task) = t.closedAt != null || t.status in setOf("completed", "rejected", "closed")

/** What the caller may do with the task, from the task's roles and the caller's team roles. */
fun Store.rights(t: Task, uid: String): Map<String, Boolean> {
    val active = t.status == "active"
    val pending = t.status == "pending_acceptance"
    val creator = t.creatorId == uid
    val assignee = t.assigneeId == uid
    val acceptor = t.acceptor() == uid
    val authorizer = uid in t.authorizers
    val admin = hasRole(t.teamId, uid, "admin")
    val manager = creator || (!t.hidden() && (admin || isLeaderOf(t.teamId, uid, t.assigneeId)))
    val participant = uid in t.participants()
    val authOk = t.authorizers.isEmpty() || t.authorizationState == "approved"
    val undecided = authorizations.none { it.taskId == t.id && it.current && it.authorizerId == uid && it.decision != null }
    return mapOf(
        // On an active task it is the right to undo the completion the assignee may make: the app
        // records it before completing.
        "canReverseCompletion" to (assignee && ((active && authOk) || t.completionCommand[uid] != null &&
            (pending || (t.status == "completed" && t.closedBy == uid && t.closedReason == "completed")))),
        "canCompleteActive" to (active && assignee && authOk),
        "canCompleteAsAuthor" to (active && creator && !assignee && authOk),
        "canAccept" to (pending && acceptor),
        "canReturn" to ((pending && acceptor) || (closed(t) && manager)),
        "canChangeAcceptor" to (active && !t.hidden() && (creator || admin)),
        "canDelegateAcceptance" to (pending && acceptor && !t.hidden()),
        "canEditContent" to (active && creator),
        "canChangeAssignee" to (active && manager),
        "canSetAuthorization" to (active && creator && t.assigneeId != t.creatorId),
        "canDecideAuthorization" to (active && authorizer && t.authorizationState == "pending" && undecided),
        "canResubmitAuthorization" to (active && creator && t.authorizationState == "rejected"),
        "canCancelRejectedTask" to (active && creator && t.authorizationState == "rejected"),
        "canDelegateAuthorization" to (active && authorizer && t.authorizationState == "pending" && undecided),
        "canAddObserver" to (!closed(t) && (manager || assignee)),
        "canRemoveObserver" to (!closed(t) && (manager || assignee)),
        "canChangeVisibility" to (active && creator),
        "canChangeDue" to (active && manager),
        "canWriteMessage" to (participant || (admin && !t.hidden())),
        "canPlan" to (!closed(t) && participant),
        "canEmergencyClose" to (active && admin && !t.hidden()),
        "isParticipant" to participant,
    )
}

private fun planJson(p: Plan?) = p?.let {
    obj("control_local" to it.controlLocal, "control_at" to iso(it.controlAt), "comment" to it.comment,
        "needs_planning" to (it.controlAt == null), "version" to it.version, "snoozed_until" to iso(it.snoozedUntil), "moved_at" to iso(it.movedAt))
}

/** One TaskRow as the caller sees it. */
fun Store.taskRow(t: Task, uid: String): JsonObject {
    val past = t.dueAt?.isBefore(now()) == true && t.status == "active"
    val participant = uid in t.participants()
    val isClosed = closed(t)
    return obj(
        "id" to t.id, "team_id" to t.teamId, "creator_id" to t.creatorId, "assignee_id" to t.assigneeId, "approver_id" to t.approverId,
        "text" to t.text, "description" to t.description, "priority" to t.priority, "status" to t.status,
        "created_at" to iso(t.createdAt), "submitted_for_acceptance_at" to iso(t.submittedAt), "completed_at" to iso(t.completedAt),
        "sort_position" to t.sortPosition, "is_hidden" to t.hidden(), "is_private" to t.hidden(), "deleted_at" to iso(t.deletedAt),
        "reminder_at" to iso(t.plans[uid]?.controlAt), "task_number" to t.number, "access_mode" to t.accessMode,
        "version" to t.version, "content_version" to t.contentVersion, "work_cycle" to t.workCycle,
        "authorization_user_id" to t.authorizers.firstOrNull(), "authorization_state" to t.authorizationState,
        "authorization_user_ids" to t.authorizers, "observer_ids" to t.observers, "due_at" to iso(t.dueAt), "due_local" to t.dueLocal,
        "closed_at" to iso(t.closedAt), "closed_by" to t.closedBy, "closed_reason" to t.closedReason,
        "my_plan" to if (participant) planJson(t.plan(uid)) else null,
        "personal_active" to (!isClosed && (t.assigneeId == uid || uid in t.observers ||
            (uid in t.authorizers && t.authorizationState == "pending") || (t.acceptor() == uid && t.status == "pending_acceptance") ||
            (t.creatorId == uid && t.assigneeId != uid && past) ||
            // A refused authorization brings the task to its author (the card's refusal prompt says so).
            (t.creatorId == uid && t.authorizationState == "rejected"))),
        "overdue_authored" to (t.creatorId == uid && t.assigneeId != uid && past),
        "overdue_for_me" to (t.assigneeId == uid && past),
        "my_archived" to (isClosed && uid in t.archivedBy),
        "retained_completed" to (isClosed && participant && uid !in t.archivedBy),
        "my_completion_command_id" to t.completionCommand[uid],
        "permissions" to rights(t, uid),
    )
}

private fun Store.workspace(uid: String, member: String?): JsonObject {
    val team = myTeam(uid)
    if (member != null && !activeMember(team.id, member) && members.none { it.teamId == team.id && it.userId == member }) fail("NOT_TEAM_MEMBER")
    val list = tasks.values.filter { it.teamId == team.id && visible(it, uid) }
        .filter { if (member == null) uid in it.participants() else it.assigneeId == member && member !in it.archivedBy }
        .sortedBy { it.number }
    val ids = list.map { it.id }.toSet()
    return obj(
        "teamId" to team.id, "timezoneName" to team.timezone, "timeTrackingEnabled" to team.timeTracking,
        "tasks" to list.map { taskRow(it, uid) },
        "memberList" to if (member == null) emptyList() else list.mapIndexed { i, t ->
            obj("taskId" to t.id, "memberId" to member, "section" to section(t.dueAt, team.zone()), "position" to i + 1L,
                "authorizationRequest" to (member in t.authorizers && t.authorizationState == "pending"))
        },
        "messages" to messages.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "author_id" to it.authorId, "body" to it.body, "created_at" to iso(it.createdAt))
        },
        "events" to events.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "event_type" to it.type, "actor_id" to it.actorId, "created_at" to iso(it.createdAt), "payload" to it.payload)
        },
        "authorizations" to authorizations.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "authorizer_id" to it.authorizerId, "content_version" to it.contentVersion,
                "decision" to it.decision, "decided_at" to iso(it.decidedAt), "is_current" to it.current)
        },
        "timeEntries" to timeEntries.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "user_id" to it.userId, "days" to it.days, "minutes" to it.minutes,
                "created_at" to iso(it.createdAt), "submission_id" to it.submissionId)
        },
        "revisions" to revisions.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "event_type" to it.type, "actor_id" to it.actorId, "created_at" to iso(it.createdAt),
                "old_text" to it.oldText, "new_text" to it.newText, "old_approver_id" to it.oldApprover, "new_approver_id" to it.newApprover)
        },
        "submissions" to submissions.filter { it.taskId in ids }.map {
            obj("id" to it.id, "task_id" to it.taskId, "user_id" to it.userId, "work_cycle" to it.workCycle,
                "submitted_at" to iso(it.submittedAt), "due_at_snapshot" to iso(it.dueAt),
                "on_time" to it.dueAt?.let { due -> !it.submittedAt.isAfter(due) })
        },
    )
}

// --- writes

/** A repeated command_id of the same caller gets the first result back, without a second effect. */
internal fun Store.once(c: RpcCall, block: () -> JsonObject): JsonObject {
    val key = "${c.uid()}:${c.str("command_id") ?: newId()}"
    return commands[key] ?: block().also { commands[key] = it }
}

private fun Store.activeUser(teamId: String, id: String?, error: String): String {
    if (id == null || !activeMember(teamId, id) || profiles[id]?.deletedAt != null) fail(error)
    return id
}

/** A local due time: an ISO local date-time, or a date meaning the end of that day. */
private fun localDue(value: String?): String? = value?.let {
    runCatching { LocalDateTime.parse(it).toString() }.getOrNull()
        ?: runCatching { LocalDate.parse(it).atTime(23, 59, 59, 999_999_000).toString() }.getOrNull()
        ?: fail("INVALID_TASK")
}

private fun taskText(value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isEmpty() || text.codePointCount(0, text.length) > 500) fail("INVALID_TASK")
    return text
}

private fun Store.event(t: Task, type: String, actor: String?, payload: JsonObject = JsonObject(emptyMap())) {
    val e = TaskEvent(newId(), t.id, t.teamId, type, actor, now(), payload)
    events += e
    changed("task_events", "INSERT", obj("id" to e.id, "task_id" to t.id, "team_id" to t.teamId, "event_type" to type))
}

/** Opens a new authorization round for the current content: one undecided row per authorizer. */
private fun Store.newRound(t: Task) {
    authorizations.filter { it.taskId == t.id }.forEach { it.current = false }
    t.authorizationState = if (t.authorizers.isEmpty()) null else "pending"
    t.authorizers.forEach { a ->
        authorizations += Authorization(newId(), t.id, t.teamId, a, t.contentVersion)
        changed("task_authorizations", "INSERT", obj("task_id" to t.id, "team_id" to t.teamId, "authorizer_id" to a))
    }
}

private fun Store.time(t: Task, uid: String, payload: JsonObject, submissionId: String?) {
    val days = payload["days"]?.jsonPrimitive?.longOrNull
    val minutes = payload["minutes"]?.jsonPrimitive?.longOrNull
    if (days == null || minutes == null) {
        if (teams.getValue(t.teamId).timeTracking) fail("TIME_REQUIRED")
        return
    }
    if (days !in 0..1_000_000 || minutes !in 0..100_000_000) fail("INVALID_TIME")
    timeEntries += TimeEntry(newId(), t.id, t.teamId, uid, days, minutes, now(), submissionId)
    changed("task_time_entries", "INSERT", obj("task_id" to t.id, "team_id" to t.teamId, "user_id" to uid))
}

private fun Task.close(by: String, reason: String, status: String = "completed") {
    this.status = status
    closedAt = now(); closedBy = by; closedReason = reason
    if (status == "completed") completedAt = closedAt
}

private fun Task.reopen() {
    status = "active"; workCycle++
    submittedAt = null; completedAt = null; closedAt = null; closedBy = null; closedReason = null
    archivedBy.clear(); completionCommand.clear()
}

/** Who may send each task_command action (the app's own table, TeamBootstrapViewModel.17). */
private val actionRight = mapOf(
    "accept" to listOf("canAccept"), "set_acceptor" to listOf("canChangeAcceptor", "canDelegateAcceptance"),
    "add_observer" to listOf("canAddObserver"), "authorize" to listOf("canDecideAuthorization"),
    "cancel_rejected_task" to listOf("canCancelRejectedTask"), "complete_as_author" to listOf("canCompleteAsAuthor"),
    "edit_text" to listOf("canEditContent"), "edit_draft" to listOf("canEditContent"), "emergency_close" to listOf("canEmergencyClose"),
    "message" to listOf("canWriteMessage"), "remove_observer" to listOf("canRemoveObserver"), "reopen" to listOf("canReturn"),
    "return" to listOf("canReturn"), "resubmit_authorization" to listOf("canResubmitAuthorization"),
    "set_assignee" to listOf("canChangeAssignee"), "set_authorizer" to listOf("canSetAuthorization", "canDelegateAuthorization"),
    "set_authorizers" to listOf("canSetAuthorization"), "set_due" to listOf("canChangeDue"),
    "set_observers" to listOf("canAddObserver", "canRemoveObserver"), "set_plan" to listOf("canPlan"), "snooze" to listOf("canPlan"),
    "set_privacy" to listOf("canChangeVisibility"), "set_visibility" to listOf("canChangeVisibility"),
    "submit" to listOf("canCompleteActive"), "reverse_completion" to listOf("canReverseCompletion"),
)

/** People a hidden task would newly be shown to need the caller's confirmation (confirmAccess). */
private fun confirmDisclosure(t: Task, added: Collection<String>, payload: JsonObject) {
    if (t.hidden() && added.any { it !in t.participants() } && payload["confirmAccess"]?.jsonPrimitive?.content != "true") {
        fail("ACCESS_CONFIRMATION_REQUIRED")
    }
}

private fun JsonObject.ids(key: String) = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }?.distinct()?.sorted() ?: emptyList()
private fun JsonObject.text(key: String) = this[key]?.takeUnless { it is kotlinx.serialization.json.JsonNull }?.jsonPrimitive?.content

/** Runs one action on an existing task for the caller, after the version and permission checks. */
fun Store.command(c: RpcCall, action: String, payload: JsonObject): JsonObject = once(c) {
    val uid = c.uid()
    myTeam(uid)
    val t = visibleTask(uid, c.str("task_id"))
    if (c.long("expected_version") != t.version) fail("VERSION_CONFLICT")
    val allowed = actionRight[action] ?: fail("INVALID_COMMAND")
    if (allowed.none { rights(t, uid)[it] == true }) fail("NOT_ALLOWED")
    val team = teams.getValue(t.teamId)
    val plan = t.plan(uid)
    when (action) {
        "submit" -> {
            val submission = Submission(newId(), t.id, uid, t.workCycle, now(), t.dueAt)
            time(t, uid, payload, submission.id)
            submissions += submission
            t.completionCommand[uid] = c.str("command_id").orEmpty()
            if (t.creatorId == t.assigneeId && t.assigneeId == t.acceptor()) t.close(uid, "completed")
            else { t.status = "pending_acceptance"; t.submittedAt = now() }
        }
        "accept" -> t.close(uid, "accepted")
        "complete_as_author" -> t.close(uid, "completed_by_author")
        "emergency_close" -> { time(t, uid, payload, null); t.close(uid, "emergency") }
        "return", "reopen" -> t.reopen()
        "reverse_completion" -> {
            if (t.completionCommand[uid] != payload.text("previousCommandId")) fail("INVALID_COMMAND")
            t.reopen()
        }
        "cancel_rejected_task" -> t.close(uid, "authorization_rejected", "closed")
        "set_acceptor" -> {
            val to = payload.text("userId")?.let { activeUser(t.teamId, it, "INVALID_APPROVER") }
            revisions += Revision(newId(), t.id, "approver_changed", uid, now(), null, null, t.approverId, to)
            t.approverId = to?.takeIf { it != t.creatorId }
        }
        "set_assignee" -> {
            val to = activeUser(t.teamId, payload.text("userId"), "INVALID_ASSIGNEE")
            if (to in t.authorizers) fail("ASSIGNEE_CANNOT_AUTHORIZE")
            confirmDisclosure(t, listOf(to), payload)
            t.assigneeId = to
        }
        "set_authorizer", "set_authorizers" -> {
            val to = if (action == "set_authorizers") payload.ids("userIds")
            else listOf(activeUser(t.teamId, payload.text("userId"), "INVALID_PARTICIPANT")).let { one ->
                if (uid in t.authorizers) (t.authorizers - uid + one).distinct() else one
            }
            to.forEach { activeUser(t.teamId, it, "INVALID_PARTICIPANT") }
            if (t.assigneeId in to) fail("ASSIGNEE_CANNOT_AUTHORIZE")
            confirmDisclosure(t, to, payload)
            t.authorizers = to
            newRound(t)
        }
        "set_observers", "add_observer", "remove_observer" -> {
            val to = when (action) {
                "set_observers" -> payload.ids("userIds")
                "add_observer" -> (t.observers + payload.ids("userIds") + listOfNotNull(payload.text("userId"))).distinct()
                else -> t.observers - payload.text("userId").orEmpty()
            }
            to.forEach { activeUser(t.teamId, it, "INVALID_PARTICIPANT") }
            confirmDisclosure(t, to, payload)
            t.observers = to
        }
        "set_privacy", "set_visibility" -> {
            val private = payload.text("isPrivate")?.toBoolean() ?: payload.text("isHidden")?.toBoolean() ?: !t.hidden()
            if (t.hidden() && !private && payload.text("confirmAccess") != "true") fail("ACCESS_CONFIRMATION_REQUIRED")
            t.accessMode = if (!private) "WORK" else if (t.creatorId == t.assigneeId) "PERSONAL" else "PRIVATE"
        }
        "set_plan", "snooze" -> {
            payload["planVersion"]?.jsonPrimitive?.longOrNull?.let { if (it != plan.version) fail("PLAN_VERSION_CONFLICT") }
            if (action == "set_plan" || payload.containsKey("controlLocal")) {
                plan.controlLocal = localDue(payload.text("controlLocal"))
                plan.controlAt = t.dueIn(team.zone(), plan.controlLocal)
            }
            payload.text("comment")?.let { plan.comment = it }
            payload.text("until")?.let { plan.snoozedUntil = runCatching { Instant.parse(it) }.getOrNull() }
            plan.version++
        }
        "set_due" -> {
            t.dueLocal = localDue(payload.text("dueLocal"))
            t.dueAt = t.dueIn(team.zone(), t.dueLocal)
        }
        "edit_text", "edit_draft" -> {
            val text = taskText(payload.text("text"))
            if (action == "edit_draft") {
                val mode = payload.text("mode")?.uppercase() ?: t.accessMode
                if (mode !in setOf("WORK", "PRIVATE", "PERSONAL")) fail("INVALID_TASK")
                if (t.hidden() && mode == "WORK" && payload.text("confirmAccess") != "true") fail("ACCESS_CONFIRMATION_REQUIRED")
                t.accessMode = mode
                t.dueLocal = localDue(payload.text("dueLocal"))
                t.dueAt = t.dueIn(team.zone(), t.dueLocal)
            }
            if (text != t.text) {
                revisions += Revision(newId(), t.id, "text_changed", uid, now(), t.text, text)
                t.text = text
                t.contentVersion++
                if (t.authorizers.isNotEmpty()) newRound(t)
            }
        }
        "message" -> {
            val body = payload.text("body")?.trim().orEmpty()
            if (body.isEmpty() || body.length > 4000) fail("INVALID_TASK")
            messages += Message(newId(), t.id, t.teamId, uid, body, now())
            changed("task_messages", "INSERT", obj("task_id" to t.id, "team_id" to t.teamId))
        }
        "authorize" -> {
            val approved = payload.text("approved")?.toBoolean() ?: fail("INVALID_COMMAND")
            val round = authorizations.filter { it.taskId == t.id && it.current }
            round.first { it.authorizerId == uid }.apply { decision = if (approved) "approved" else "rejected"; decidedAt = now() }
            t.authorizationState = when {
                !approved -> "rejected"
                round.all { it.decision == "approved" } -> "approved"
                else -> "pending"
            }
            changed("task_authorizations", "UPDATE", obj("task_id" to t.id, "team_id" to t.teamId, "authorizer_id" to uid))
        }
        "resubmit_authorization" -> newRound(t)
    }
    // Reminders of the task start a new generation (the caller's own one when its plan changed).
    generations.keys.removeIf { it.contains(":${t.id}:") && (!it.endsWith(":personal") || (it.startsWith("$uid:") && action in setOf("set_plan", "snooze"))) }
    t.version++
    event(t, action, uid, if (action == "return") obj("reason" to "execution_returned") else JsonObject(emptyMap()))
    changed("tasks", "UPDATE", t.record())
    obj("taskId" to t.id, "version" to t.version, "planVersion" to t.plans[uid]?.version)
}

private fun Store.createTask(c: RpcCall): JsonObject = once(c) {
    val uid = c.uid()
    val team = myTeam(uid)
    val assignee = activeUser(team.id, c.str("target_assignee_id") ?: uid, "INVALID_ASSIGNEE")
    val text = taskText(c.str("task_text") ?: c.str("text"))
    val priority = c.str("task_priority") ?: "normal"
    if (priority !in setOf("urgent", "normal", "someday")) fail("INVALID_PRIORITY")
    val mode = (c.str("access_mode") ?: "WORK").uppercase()
    if (mode !in setOf("WORK", "PRIVATE", "PERSONAL") || (mode == "PERSONAL" && assignee != uid)) fail("INVALID_TASK")
    val acceptor = c.str("acceptor_id")?.let { activeUser(team.id, it, "INVALID_APPROVER") }
    val authorizers = c.list("authorization_user_ids").distinct().onEach { activeUser(team.id, it, "INVALID_PARTICIPANT") }
    if (assignee in authorizers) fail("ASSIGNEE_CANNOT_AUTHORIZE")
    val observers = c.list("observer_user_ids").distinct().onEach { activeUser(team.id, it, "INVALID_PARTICIPANT") }
    val today = LocalDate.now(team.zone())
    val due = when (c.str("plan_choice") ?: "NONE") {
        "TODAY" -> today.atTime(23, 59, 59, 999_999_000).toString()
        "TOMORROW" -> today.plusDays(1).atTime(23, 59, 59, 999_999_000).toString()
        "DATE" -> localDue(c.str("selected_local") ?: fail("INVALID_TASK"))
        "NONE" -> null
        else -> fail("INVALID_TASK")
    }
    val number = team.nextNumber++
    val t = Task(newId(), team.id, number, uid, assignee, text, now(), number)
    t.accessMode = mode
    t.priority = priority
    t.approverId = acceptor?.takeIf { it != uid }
    t.observers = observers
    t.authorizers = authorizers
    t.dueLocal = due
    t.dueAt = t.dueIn(team.zone(), due)
    tasks[t.id] = t
    newRound(t)
    event(t, "created", uid)
    changed("tasks", "INSERT", t.record())
    obj("taskId" to t.id, "version" to t.version, "planVersion" to t.plan(uid).version)
}

private fun period(value: String?, end: Boolean, zone: ZoneId): Instant? = value?.let {
    runCatching { Instant.parse(it) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(it).atZone(zone).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(it).let { d -> if (end) d.plusDays(1) else d }.atStartOfDay(zone).toInstant() }.getOrNull()
}

val taskRpcs: Map<String, Rpc> = mapOf(
    "list_task_workspace_v2" to { c -> workspace(c.uid(), null) },
    "list_task_workspace_for_member_v2" to { c -> workspace(c.uid(), c.str("target_member_id") ?: fail("NOT_TEAM_MEMBER")) },
    "find_task_by_number_v2" to { c ->
        val uid = c.uid()
        val team = myTeam(uid)
        val number = c.long("target_number")
        taskRow(tasks.values.firstOrNull { it.teamId == team.id && it.number == number && visible(it, uid) } ?: fail("TASK_NOT_FOUND"), uid)
    },
    "update_task_team_settings" to { c ->
        val team = adminTeam(c.uid())
        c.str("new_timezone_name")?.let { name ->
            if (runCatching { ZoneId.of(name) }.isFailure) fail("INVALID_TIMEZONE")
            team.timezone = name
        }
        c.bool("new_time_tracking_enabled")?.let { team.timeTracking = it }
        team.updatedAt = now()
        changed("teams", "UPDATE", team.row())
        obj("teamId" to team.id, "timezoneName" to team.timezone, "timeTrackingEnabled" to team.timeTracking)
    },
    "task_time_report" to { c ->
        val uid = c.uid()
        val team = myTeam(uid)
        if (!hasRole(team.id, uid, "admin") && !hasRole(team.id, uid, "leader")) fail("NOT_ALLOWED")
        val from = period(c.str("period_start"), false, team.zone()) ?: fail("INVALID_TIME")
        val until = period(c.str("period_end"), true, team.zone()) ?: fail("INVALID_TIME")
        val rows = tasks.values.filter { t ->
            t.teamId == team.id && t.deletedAt == null && t.closedAt?.let { !it.isBefore(from) && it.isBefore(until) } == true &&
                (hasRole(team.id, uid, "admin") || isLeaderOf(team.id, uid, t.assigneeId) || t.assigneeId == uid) && visible(t, uid)
        }.sortedBy { it.closedAt }.map { t ->
            val entries = timeEntries.filter { it.taskId == t.id }
            val total = entries.sumOf { it.days * 1440 + it.minutes }
            obj("taskId" to t.id, "taskNumber" to t.number, "text" to t.text, "userId" to t.assigneeId,
                "days" to total / 1440, "minutes" to total % 1440, "closedAt" to iso(t.closedAt),
                "closedReason" to t.closedReason, "hasTime" to entries.isNotEmpty())
        }
        obj("timezoneName" to team.timezone, "rows" to rows)
    },
    "task_command" to { c -> command(c, c.str("action") ?: fail("INVALID_COMMAND"), c.obj("payload")) },
    "edit_task_draft" to { c -> command(c, "edit_draft", c.obj("payload")) },
    "reverse_my_completion" to { c -> command(c, "reverse_completion", c.obj("payload")) },
    "create_task_with_members" to { c -> createTask(c) },
    "create_task_planned" to { c -> createTask(c) },
    "create_task_model" to { c -> createTask(c) },
    "archive_task_batch" to { c ->
        once(c) {
            val uid = c.uid()
            myTeam(uid)
            val targets = (c.p["targets"] as? JsonArray)?.map { it.jsonObject } ?: fail("INVALID_COMMAND")
            if (targets.isEmpty() || targets.size > 500) fail("INVALID_COMMAND")
            val found = targets.map { target ->
                val t = visibleTask(uid, target["taskId"]?.jsonPrimitive?.content)
                if (target["version"]?.jsonPrimitive?.longOrNull != t.version) fail("VERSION_CONFLICT")
                if (!closed(t) || uid !in t.participants()) fail("INVALID_TASK_STATUS")
                t
            }
            found.forEach { t ->
                t.archivedBy += uid
                t.version++
                changed("tasks", "UPDATE", t.record())
            }
            obj("taskId" to found.first().id, "version" to found.first().version)
        }
    },
)
