// Local stand-in for the Supabase backend, written from the app's callers (team/, auth/, invitation/,
// notifications/): the in-memory data every call works on, and the change feed realtime reads.
package stubs.supabase

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A business error: PostgREST answers it as HTTP 400 {"code":"P0001","message":"ELMEVIO_<code>"}. */
class BusinessError(val code: String) : RuntimeException("ELMEVIO_$code")

fun fail(code: String): Nothing = throw BusinessError(code)

fun newId(): String = UUID.randomUUID().toString()
fun now(): Instant = Instant.now()
/**
 * Timestamps come out as Instant.toString writes them, ending in Z with a fraction of varying
 * length, whereas PostgREST writes a timestamptz with a numeric offset such as +00:00.
 */
fun iso(i: Instant?): String? = i?.toString()

/** Builds a JSON object from plain Kotlin values (String, Number, Boolean, null, lists, maps, JSON). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Enum<*> -> JsonPrimitive(v.name)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

class User(val id: String, var email: String, var password: String, var confirmedAt: Instant?, val createdAt: Instant) {
    var lastSignInAt: Instant? = null
    var data: JsonObject = JsonObject(emptyMap())
}

class Profile(val id: String, val email: String) {
    var surname: String? = null
    var phone: String? = null
    var birthday: String? = null
    var deletedAt: Instant? = null
    var morning = 540
    var day = 840
    var evening = 1080
    var planningVersion = 0L
    var delegatedPrivate = false
    fun row() = obj("id" to id, "surname" to surname, "email" to email, "phone" to phone, "birthday" to birthday,
        "avatar_path" to null, "deleted_at" to iso(deletedAt))
    fun displayName() = surname?.takeIf { it.isNotBlank() } ?: email
}

class Team(val id: String, var name: String, val createdBy: String, val createdAt: Instant) {
    var status = "active"
    var updatedAt: Instant = createdAt
    var timezone = "Europe/Moscow"
    var timeTracking = false
    var nextNumber = 1L
    fun zone(): ZoneId = ZoneId.of(timezone)
    fun row() = obj("id" to id, "name" to name, "status" to status, "created_by" to createdBy,
        "created_at" to iso(createdAt), "updated_at" to iso(updatedAt), "timezone_name" to timezone,
        "time_tracking_enabled" to timeTracking)
}

class Member(val teamId: String, val userId: String, val joinedAt: Instant) {
    var isActive = true
    var deactivatedAt: Instant? = null
    var updatedAt: Instant = joinedAt
    fun row() = obj("team_id" to teamId, "user_id" to userId, "is_active" to isActive, "joined_at" to iso(joinedAt),
        "deactivated_at" to iso(deactivatedAt), "updated_at" to iso(updatedAt))
}

data class Role(val teamId: String, val userId: String, val role: String, val grantedBy: String, val createdAt: Instant) {
    fun row() = obj("team_id" to teamId, "user_id" to userId, "role" to role, "granted_by" to grantedBy, "created_at" to iso(createdAt))
}

data class LeaderMember(val teamId: String, val leaderId: String, val memberId: String) {
    fun row() = obj("team_id" to teamId, "leader_id" to leaderId, "member_id" to memberId)
}

class Invitation(val id: String, val teamId: String, val token: String, val createdAt: Instant, val expiresAt: Instant) {
    var revokedAt: Instant? = null
    var usedAt: Instant? = null
    fun status(at: Instant = now()) = when {
        revokedAt != null -> "revoked"
        usedAt != null -> "used"
        !expiresAt.isAfter(at) -> "expired"
        else -> "active"
    }
}

class JoinRequest(val id: String, val teamId: String, val userId: String, val invitationId: String?, val createdAt: Instant) {
    var status = "pending"
    var decidedAt: Instant? = null
    var decidedBy: String? = null
    fun row() = obj("id" to id, "team_id" to teamId, "user_id" to userId, "invitation_id" to invitationId,
        "status" to status, "created_at" to iso(createdAt), "decided_at" to iso(decidedAt))
}

class Plan(var version: Long = 1) {
    var controlLocal: String? = null
    var controlAt: Instant? = null
    var comment = ""
    var snoozedUntil: Instant? = null
    var movedAt: Instant? = null
}

class Task(val id: String, val teamId: String, val number: Long, val creatorId: String, var assigneeId: String,
           var text: String, val createdAt: Instant, val sortPosition: Long) {
    var approverId: String? = null
    var description = ""
    var priority = "normal"
    var status = "active"
    var submittedAt: Instant? = null
    var completedAt: Instant? = null
    var accessMode = "WORK"
    var version = 1L
    var contentVersion = 1L
    var workCycle = 1L
    var authorizers: List<String> = emptyList()
    var authorizationState: String? = null
    var observers: List<String> = emptyList()
    var dueLocal: String? = null
    var dueAt: Instant? = null
    var closedAt: Instant? = null
    var closedBy: String? = null
    var closedReason: String? = null
    var deletedAt: Instant? = null
    val archivedBy = mutableSetOf<String>()
    val completionCommand = mutableMapOf<String, String>()
    val plans = mutableMapOf<String, Plan>()
    /** The acceptor: the explicit approver, else the creator. */
    fun acceptor() = approverId ?: creatorId
    fun participants() = (listOf(creatorId, assigneeId, acceptor()) + authorizers + observers).toSet()
    fun hidden() = accessMode != "WORK"
    fun plan(userId: String) = plans.getOrPut(userId) { Plan() }
    fun dueIn(zone: ZoneId, local: String?): Instant? =
        local?.let { runCatching { LocalDateTime.parse(it).atZone(zone).toInstant() }.getOrNull() }
    /** The realtime record: the columns the app's filters and logs look at. */
    fun record() = obj("id" to id, "team_id" to teamId, "task_number" to number, "status" to status, "version" to version)
}

class Message(val id: String, val taskId: String, val teamId: String, val authorId: String, val body: String, val createdAt: Instant)
class TaskEvent(val id: String, val taskId: String, val teamId: String, val type: String, val actorId: String?, val createdAt: Instant, val payload: JsonObject)
class Authorization(val id: String, val taskId: String, val teamId: String, val authorizerId: String, val contentVersion: Long) {
    var decision: String? = null
    var decidedAt: Instant? = null
    var current = true
}
class TimeEntry(val id: String, val taskId: String, val teamId: String, val userId: String, val days: Long, val minutes: Long, val createdAt: Instant, val submissionId: String?)
class Revision(val id: String, val taskId: String, val type: String, val actorId: String?, val createdAt: Instant,
               val oldText: String?, val newText: String?, val oldApprover: String? = null, val newApprover: String? = null)
class Submission(val id: String, val taskId: String, val userId: String, val workCycle: Long, val submittedAt: Instant, val dueAt: Instant?)

class Refresh(val sessionId: String, val userId: String) { var used = false }
class Otp(val userId: String, val type: String) { var used = false }
class Flow(val userId: String, val challenge: String, val method: String)

class Registration(val installationId: String, var bindingId: String, var userId: String, var transport: String, var address: String?)

/** One change of a row, as realtime tells it to the subscribers whose binding matches. */
class Change(val table: String, val type: String, val record: JsonObject, val oldRecord: JsonObject)

/** All the stand-in's data. Every call runs under the lock of this object. */
class Store {
    val users = linkedMapOf<String, User>()
    /** Live sessions (id -> user), refresh tokens, e-mail token hashes and PKCE flow states. */
    val sessions = mutableMapOf<String, String>()
    val refreshTokens = mutableMapOf<String, Refresh>()
    val otps = mutableMapOf<String, Otp>()
    val flows = mutableMapOf<String, Flow>()
    val profiles = linkedMapOf<String, Profile>()
    val teams = linkedMapOf<String, Team>()
    val members = mutableListOf<Member>()
    val roles = mutableListOf<Role>()
    val leaderMembers = mutableListOf<LeaderMember>()
    val invitations = mutableListOf<Invitation>()
    val joinRequests = mutableListOf<JoinRequest>()
    val tasks = linkedMapOf<String, Task>()
    val messages = mutableListOf<Message>()
    val events = mutableListOf<TaskEvent>()
    val authorizations = mutableListOf<Authorization>()
    val timeEntries = mutableListOf<TimeEntry>()
    val revisions = mutableListOf<Revision>()
    val submissions = mutableListOf<Submission>()
    /** Results of task commands by (user, command_id): a repeated command gets the first result. */
    val commands = mutableMapOf<String, JsonObject>()
    /** Reminder generations by "user:task:kind", and the moved due times by generation. */
    val generations = mutableMapOf<String, String>()
    val movedDue = mutableMapOf<String, Instant>()
    val reminderVersions = mutableMapOf<String, Long>()
    val registrations = linkedMapOf<String, Registration>()
    val receipts = mutableListOf<String>()
    /** Changes made by the running call; sent to realtime once the call is done. */
    val pending = mutableListOf<Change>()

    /**
     * When no old record is passed, an UPDATE's old record is the new one, whereas Supabase
     * Realtime's old record holds the row's earlier state, by default only its primary key.
     */
    fun changed(table: String, type: String, record: JsonObject, old: JsonObject = record) {
        pending += Change(table, type, record, old)
    }

    fun activeMember(teamId: String, userId: String) = members.any { it.teamId == teamId && it.userId == userId && it.isActive }
    fun hasRole(teamId: String, userId: String, role: String) = roles.any { it.teamId == teamId && it.userId == userId && it.role == role }
    fun isLeaderOf(teamId: String, leaderId: String, memberId: String) =
        hasRole(teamId, leaderId, "leader") && leaderMembers.any { it.teamId == teamId && it.leaderId == leaderId && it.memberId == memberId }
}
