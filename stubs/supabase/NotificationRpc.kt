// Local stand-in for the Supabase backend, written from the app's callers (notifications/
// NotificationRuntime): the reminder feed computed from the stored tasks (personal reminders from the
// caller's plan, new assignments not yet planned, acceptance and authorization requests, and for
// admins the pending join requests), moving a reminder, acting on one (mapped to the task commands or
// the join request decision), device registration and push receipts.
// Keys are camelCase as in NotificationItem.
package stubs.supabase

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One reminder of the caller: a task that asks something of them, or (kind membership) a join request. */
private class Reminder(val kind: String, val subjectId: String, val teamId: String, val due: Instant, val task: Task?) {
    fun key(uid: String) = "$uid:$subjectId:$kind"
}

/** The caller's reminders now. */
private fun Store.reminders(uid: String): List<Reminder> {
    val team = members.firstOrNull { it.userId == uid && it.isActive }?.teamId ?: return emptyList()
    val fromTasks = tasks.values.filter { it.teamId == team && it.deletedAt == null && uid in it.participants() && it.status != "completed" && it.closedAt == null }
        .flatMap { t ->
            val undecided = authorizations.any { it.taskId == t.id && it.current && it.authorizerId == uid && it.decision == null }
            listOfNotNull(
                t.plans[uid]?.controlAt?.let { Reminder("personal", t.id, team, it, t) },
                if (t.status == "active" && t.assigneeId == uid && t.creatorId != uid && t.plans[uid]?.controlAt == null) Reminder("assignment", t.id, team, t.createdAt, t) else null,
                if (t.status == "pending_acceptance" && t.acceptor() == uid && t.assigneeId != uid) Reminder("acceptance", t.id, team, t.submittedAt ?: t.createdAt, t) else null,
                if (t.authorizationState == "pending" && undecided) Reminder("authorization", t.id, team, t.createdAt, t) else null,
            )
        }
    val requests = if (hasRole(team, uid, "admin")) joinRequests.filter { it.teamId == team && it.status == "pending" }
        .map { Reminder("membership", it.id, team, it.createdAt, null) } else emptyList()
    return fromTasks + requests
}

private fun Store.generation(uid: String, r: Reminder) = generations.getOrPut(r.key(uid)) { newId() }

/** The caller's current reminder of [subjectId] under [generation], or a conflict when it is stale. */
private fun Store.current(uid: String, subjectId: String?, generation: String?): Reminder =
    reminders(uid).firstOrNull { it.subjectId == subjectId && generations[it.key(uid)] == generation } ?: fail("VERSION_CONFLICT")

val notificationRpcs: Map<String, Rpc> = mapOf(
    "list_my_notifications" to { c ->
        val uid = c.uid()
        json(reminders(uid).map { r ->
            val team = teams.getValue(r.teamId)
            val t = r.task
            val rights = t?.let { rights(it, uid) } ?: emptyMap()
            val gen = generation(uid, r)
            val lastEvent = events.lastOrNull { it.taskId == r.subjectId }?.type
            obj("generation" to gen, "subjectId" to r.subjectId, "teamId" to r.teamId, "kind" to r.kind,
                "dueAtMs" to (movedDue[gen] ?: r.due).toEpochMilli(), "taskVersion" to (t?.version ?: 0L), "planVersion" to (t?.plan(uid)?.version ?: 0L),
                "reminderVersion" to (reminderVersions[r.key(uid)] ?: 0L),
                "text" to (t?.text ?: joinRequests.first { it.id == r.subjectId }.let { profiles[it.userId]?.displayName() ?: "" }),
                "taskNumber" to t?.number, "timezone" to team.timezone,
                "canComplete" to (rights["canCompleteActive"] == true || rights["canAccept"] == true),
                "canPlan" to (t == null || rights["canPlan"] == true), "canEditText" to (rights["canEditContent"] == true), "tracking" to team.timeTracking,
                "selfTask" to (t != null && t.creatorId == uid && t.assigneeId == uid && t.acceptor() == uid),
                "reason" to when {
                    t == null || r.kind != "personal" -> null
                    t.assigneeId == uid && lastEvent == "return" -> "execution_returned"
                    t.creatorId == uid && t.authorizationState == "rejected" -> "authorization_rejected"
                    t.assigneeId == uid && lastEvent == "set_due" -> "due_changed_reminder"
                    else -> null
                },
                "personalComment" to if (r.kind == "personal") t?.plan(uid)?.comment else null)
        })
    },
    "move_my_notification" to { c ->
        once(c) {
            val uid = c.uid()
            val r = current(uid, c.str("task_id"), c.str("generation"))
            val k = r.key(uid)
            val t = r.task
            val plan = t?.plan(uid)
            if (c.long("expected_version") != (t?.version ?: 0L) || (reminderVersions[k] ?: 0L) != c.long("reminder_version")) fail("VERSION_CONFLICT")
            if (c.long("plan_version") != (plan?.version ?: 0L)) fail("PLAN_VERSION_CONFLICT")
            val target = runCatching { Instant.parse(c.str("target_at")) }.getOrNull() ?: fail("INVALID_TIME")
            val gen = c.str("command_id") ?: newId()
            if (r.kind == "personal" && t != null && plan != null) {
                plan.controlAt = target
                plan.controlLocal = target.atZone(teams.getValue(t.teamId).zone()).toLocalDateTime().toString()
            }
            movedDue[gen] = target
            if (t != null && plan != null) {
                plan.movedAt = now()
                plan.version++
                t.version++
                changed("tasks", "UPDATE", t.record())
            }
            reminderVersions[k] = (reminderVersions[k] ?: 0L) + 1
            generations[k] = gen
            obj("version" to (t?.version ?: 0L), "planVersion" to (plan?.version ?: 0L), "reminderVersion" to reminderVersions[k])
        }
    },
    "act_on_notification" to { c ->
        once(c) {
            val uid = c.uid()
            val r = current(uid, c.str("subject_id"), c.str("generation_id"))
            val name = c.str("action_name")
            val reminderVersion = "reminderVersion" to JsonPrimitive(reminderVersions[r.key(uid)] ?: 0L)
            if (r.task == null) {
                if (name != "approve" && name != "reject") fail("INVALID_COMMAND")
                val decide = teamRpcs.getValue(if (name == "approve") "approve_join_request" else "reject_join_request")
                JsonObject((decide(this, RpcCall(c.s, uid, obj("request_id" to r.subjectId))) as JsonObject) + ("version" to JsonPrimitive(0)) + reminderVersion)
            } else {
                var payload = c.obj("payload")
                val action = when (name) {
                    "approve", "reject" -> "authorize".also { payload = buildJsonObject { put("approved", name == "approve") } }
                    "authorize", "submit", "accept", "return" -> name
                    else -> fail("INVALID_COMMAND")
                }
                val call = RpcCall(c.s, uid, obj("task_id" to r.subjectId, "expected_version" to c.p["expected_version"], "command_id" to c.p["command_id"]))
                JsonObject(command(call, action, payload) + reminderVersion)
            }
        }
    },
    "register_notification_device" to { c ->
        val uid = c.uid()
        val installation = c.str("installation_id") ?: fail("INVALID_COMMAND")
        registrations[installation] = Registration(installation, c.str("binding_id").orEmpty(), uid, c.str("transport") ?: "local", c.str("transport_address"))
        obj("registered" to true, "installationId" to installation)
    },
    "notification_received" to { c ->
        val uid = c.uid()
        val reg = registrations[c.str("installation_id")]?.takeIf { it.userId == uid && it.bindingId == c.str("binding_id") }
        if (reg != null) receipts += "${c.str("generation_id")}:${c.long("occurrence_no")}"
        obj("received" to (reg != null))
    },
)
