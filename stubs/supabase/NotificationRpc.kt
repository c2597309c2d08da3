// Local stand-in for the Supabase backend, written from the app's callers (notifications/
// NotificationRuntime): the reminder feed computed from the stored tasks (personal reminders from the
// caller's plan, acceptance and authorization requests), moving a reminder, acting on one (mapped to
// the task commands), device registration and push receipts. Keys are camelCase as NotificationItem.
package stubs.supabase

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun key(uid: String, t: Task, kind: String) = "$uid:${t.id}:$kind"

/** The caller's reminders now: (kind, task, due) for each task that asks something of the caller. */
private fun Store.reminders(uid: String): List<Triple<String, Task, Instant>> {
    val team = members.firstOrNull { it.userId == uid && it.isActive }?.teamId ?: return emptyList()
    return tasks.values.filter { it.teamId == team && it.deletedAt == null && uid in it.participants() && it.status != "completed" && it.closedAt == null }
        .flatMap { t ->
            val undecided = authorizations.any { it.taskId == t.id && it.current && it.authorizerId == uid && it.decision == null }
            listOfNotNull(
                t.plans[uid]?.controlAt?.let { Triple("personal", t, it) },
                if (t.status == "pending_acceptance" && t.acceptor() == uid && t.assigneeId != uid) Triple("acceptance", t, t.submittedAt ?: t.createdAt) else null,
                if (t.authorizationState == "pending" && undecided) Triple("authorization", t, t.createdAt) else null,
            )
        }
}

private fun Store.generation(uid: String, t: Task, kind: String) = generations.getOrPut(key(uid, t, kind)) { newId() }

/** The caller's current reminder of [taskId] under [generation], or a conflict when it is stale. */
private fun Store.current(uid: String, taskId: String?, generation: String?): Triple<String, Task, Instant> =
    reminders(uid).firstOrNull { (kind, t, _) -> t.id == taskId && generations[key(uid, t, kind)] == generation } ?: fail("VERSION_CONFLICT")

val notificationRpcs: Map<String, Rpc> = mapOf(
    "list_my_notifications" to { c ->
        val uid = c.uid()
        json(reminders(uid).map { (kind, t, due) ->
            val team = teams.getValue(t.teamId)
            val rights = rights(t, uid)
            val gen = generation(uid, t, kind)
            val lastEvent = events.lastOrNull { it.taskId == t.id }?.type
            obj("generation" to gen, "subjectId" to t.id, "teamId" to t.teamId, "kind" to kind,
                "dueAtMs" to (movedDue[gen] ?: due).toEpochMilli(), "taskVersion" to t.version, "planVersion" to t.plan(uid).version,
                "reminderVersion" to (reminderVersions[key(uid, t, kind)] ?: 0L), "text" to t.text, "taskNumber" to t.number,
                "timezone" to team.timezone, "canComplete" to (rights["canCompleteActive"] == true || rights["canAccept"] == true),
                "canPlan" to (rights["canPlan"] == true), "canEditText" to (rights["canEditContent"] == true), "tracking" to team.timeTracking,
                "selfTask" to (t.creatorId == uid && t.assigneeId == uid && t.acceptor() == uid),
                "reason" to when {
                    kind == "personal" && t.assigneeId == uid && lastEvent == "return" -> "execution_returned"
                    kind == "personal" && t.creatorId == uid && t.authorizationState == "rejected" -> "authorization_rejected"
                    kind == "personal" && t.assigneeId == uid && lastEvent == "set_due" -> "due_changed_reminder"
                    else -> null
                },
                "personalComment" to if (kind == "personal") t.plan(uid).comment else null)
        })
    },
    "move_my_notification" to { c ->
        once(c) {
            val uid = c.uid()
            val (kind, t, _) = current(uid, c.str("task_id"), c.str("generation"))
            val k = key(uid, t, kind)
            val plan = t.plan(uid)
            if (c.long("expected_version") != t.version || (reminderVersions[k] ?: 0L) != c.long("reminder_version")) fail("VERSION_CONFLICT")
            if (c.long("plan_version") != plan.version) fail("PLAN_VERSION_CONFLICT")
            val target = runCatching { Instant.parse(c.str("target_at")) }.getOrNull() ?: fail("INVALID_TIME")
            val gen = c.str("command_id") ?: newId()
            if (kind == "personal") {
                plan.controlAt = target
                plan.controlLocal = target.atZone(teams.getValue(t.teamId).zone()).toLocalDateTime().toString()
            }
            movedDue[gen] = target
            plan.movedAt = now()
            plan.version++
            t.version++
            reminderVersions[k] = (reminderVersions[k] ?: 0L) + 1
            generations[k] = gen
            changed("tasks", "UPDATE", t.record())
            obj("version" to t.version, "planVersion" to plan.version, "reminderVersion" to reminderVersions[k])
        }
    },
    "act_on_notification" to { c ->
        val uid = c.uid()
        val (kind, t, _) = current(uid, c.str("subject_id"), c.str("generation_id"))
        var payload = c.obj("payload")
        val action = when (val name = c.str("action_name")) {
            "approve", "reject" -> "authorize".also { payload = buildJsonObject { put("approved", name == "approve") } }
            "authorize", "submit", "accept", "return" -> name
            else -> fail("INVALID_COMMAND")
        }
        val call = RpcCall(c.s, uid, obj("task_id" to t.id, "expected_version" to c.p["expected_version"], "command_id" to c.p["command_id"]))
        val result = command(call, action, payload)
        JsonObject(result + ("reminderVersion" to JsonPrimitive(reminderVersions[key(uid, t, kind)] ?: 0L)))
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
