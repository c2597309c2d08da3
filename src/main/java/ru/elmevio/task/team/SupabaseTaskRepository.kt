/*
 * Reads and writes team tasks through Supabase Postgres RPC calls and decodes each reply into rows
 * and domain models. Every call goes through taskRpc. It uses the shared client, or, when given a
 * pinned access token, a short-lived client from pinnedTaskClient that is closed after the call.
 * Failures whose cause chain holds a P0001 ELMEVIO_ error are rethrown as TeamRpcException.
 * loadTasks checks the workspace team and the member list before attaching child rows to each
 * task. executeWrite picks the RPC from the attempt's action and task id, then checks the returned
 * task id.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.logging.LogLevel
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.postgrest
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskMemberListEntry
import ru.elmevio.task.model.TaskRevision
import ru.elmevio.task.model.TaskWorkReport
import ru.elmevio.task.model.TaskWorkReportEntry

/**
 * Packs a task command into one JSON object with snake_case keys; version is sent as
 * expected_version.
 */
fun taskCommandParameters(
    taskId: String,
    action: String,
    version: Long,
    payload: JsonObject,
    commandId: String
): JsonObject = buildJsonObject {
    put("task_id", taskId)
    put("action", action)
    put("expected_version", version)
    put("payload", payload)
    put("command_id", commandId)
}

/**
 * Builds the argument object for a text and description change under new_text and new_description.
 */
fun taskContentUpdateParameters(
    taskId: String,
    text: String,
    description: String
): JsonObject = buildJsonObject {
    put("task_id", taskId)
    put("new_text", text)
    put("new_description", description)
}

/**
 * The token provider always returns the given token, so calls use it instead of the shared
 * client's session; logging is off and only Postgrest is installed. taskRpc closes this client
 * after its single call.
 */
fun pinnedTaskClient(source: SupabaseClient, token: String): SupabaseClient = createSupabaseClient(
    supabaseUrl = source.supabaseHttpUrl,
    supabaseKey = source.supabaseKey
) {
    this.accessToken = { token }
    defaultLogLevel = LogLevel.NONE
    install(Postgrest)
}

// Business errors are raised as P0001 with a message of the form ELMEVIO_<CODE>.
fun taskBusinessError(sqlState: String?, error: String): TeamBusinessErrorCode? {
    // Any other SQL state, null included, yields null, so taskRpc rethrows the original exception.
    // For example, P0001 with ELMEVIO_TASK_LOCKED passes TASK_LOCKED to fromWireValue.
    if (sqlState != "P0001") return null
    // The match is anchored, so any extra text or lowercase letters after ELMEVIO_ gives null.
    return Regex("""^ELMEVIO_([A-Z_]+)$""").matchEntire(error)
        ?.groupValues
        ?.get(1)
        ?.let { TeamBusinessErrorCode.fromWireValue(it) }
}

/**
 * Any violated check throws IllegalStateException. When memberId is null, every entry must also
 * have a null memberId. An empty list passes and returns an empty map.
 */
fun validatedMemberList(
    entries: List<TaskMemberListEntry>,
    memberId: String?,
    readableIds: Set<String>
): Map<String, TaskMemberListEntry> {
    check(
        entries.all {
            it.memberId == memberId &&
                it.taskId in readableIds &&
                it.position > 0
        }
    ) { "Unexpected task list projection" }
    // A distinct count below the list size means a repeat; two entries for one task give 1
    // distinct id for 2 entries.
    check(entries.map { it.taskId }.distinct().size == entries.size) { "Duplicate task list projection" }
    check(entries.map { it.position }.distinct().size == entries.size) { "Duplicate task list projection" }
    return entries.associateBy { it.taskId }
}

// Falls back to an offset-aware parse when the timestamp isn't a plain instant.
internal fun String.toDate(): Date {
    // If both parses fail, the OffsetDateTime exception propagates and the first failure is
    // discarded.
    return Date.from(runCatching { Instant.parse(this) }.getOrElse { OffsetDateTime.parse(this).toInstant() })
}

/**
 * By default it uses the app-wide client from SupabaseClientProvider, whose Postgrest plugin
 * serves every call except pinned-token writes.
 */
class SupabaseTaskRepository(
    private val client: SupabaseClient = SupabaseClientProvider.client,
) : TaskRepository {
    /**
     * The per-member function is used only when listMemberId is given, sent as target_member_id;
     * otherwise the argument object is empty.
     */
    override suspend fun loadTasks(teamId: String?, listMemberId: String?): List<Task> {
        val data = taskRpc<TaskWorkspaceRow>(
            if (listMemberId == null) "list_task_workspace_v2" else "list_task_workspace_for_member_v2",
            buildJsonObject { listMemberId?.let { put("target_member_id", it) } },
        )
        // A reply for another team aborts the load with IllegalStateException. This includes a
        // non-null team when teamId is null.
        if (data.teamId != teamId) {
            error("Task workspace returned an unexpected team")
        }
        val memberList = validatedMemberList(
            entries = data.memberList,
            memberId = listMemberId,
            readableIds = data.tasks.map { it.id }.toSet(),
        )
        // Revisions are grouped once; each task's list is then ordered newest first by createdAt.
        val revisions = data.revisions.groupBy { it.taskId }

        // Child rows are filtered per task, and rows whose task id is not in tasks are dropped. A
        // task with no member-list entry gets memberList null.
        return data.tasks.map { task ->
            task.toDomain(revisions[task.id].orEmpty().sortedByDescending { it.createdAt }.map { it.toDomain() })
                .copy(
                    memberList = memberList[task.id],
                    messages = data.messages.filter { it.taskId == task.id }.map { it.toDomain() },
                    events = data.events.filter { it.taskId == task.id }.map { it.toDomain() },
                    authorizationRounds = data.authorizations.filter { it.taskId == task.id }.map { it.toDomain() },
                    workEntries = data.timeEntries.filter { it.taskId == task.id }.map { it.toDomain() },
                    submissions = data.submissions.filter { it.taskId == task.id }.map { it.toDomain() },
                )
        }
    }

    /**
     * Only submit, accept, reopen and reverse_completion get a pinned token; all other actions use
     * the shared client.
     */
    override suspend fun executeWrite(attempt: TaskWriteAttempt): TaskWriteResult {
        // These actions run on a client pinned to the attempt owner's unexpired access token.
        val pinnedAccessToken = if (attempt.action in setOf("submit", "accept", "reopen", "reverse_completion")) {
            // If the session check and refresh wait exceed 20 seconds, withTimeout throws, and
            // nothing is sent.
            withTimeout(20_000) {
                client.auth.awaitInitialization()
                // ownedSession is read again at each step, so switching user or signing out during
                // the wait throws IOException.
                val session = ownedSession(attempt)
                if (session.expiresAt.toEpochMilliseconds() > System.currentTimeMillis()) {
                    ownedSession(attempt).accessToken
                } else {
                    // Refresh is started only if it is not already running; the loop then polls
                    // every 100 ms until the session has a future expiry.
                    if (!client.auth.isAutoRefreshRunning) {
                        client.auth.startAutoRefreshForCurrentSession()
                    }
                    while (ownedSession(attempt).expiresAt.toEpochMilliseconds() <= System.currentTimeMillis()) {
                        delay(100)
                    }
                    ownedSession(attempt).accessToken
                }
            }
        } else {
            null
        }
        // Order matters. archive_batch is matched before any taskId check. create_with_members and
        // create_planned map to their functions only when taskId is null; with a taskId they fall
        // through to task_command.
        val functionName = when {
            attempt.action == "archive_batch" -> "archive_task_batch"
            attempt.taskId == null && attempt.action == "create_with_members" -> "create_task_with_members"
            attempt.taskId == null && attempt.action == "create_planned" -> "create_task_planned"
            attempt.taskId == null -> "create_task_model"
            attempt.action == "edit_draft" -> "edit_task_draft"
            attempt.action == "reverse_completion" -> "reverse_my_completion"
            else -> "task_command"
        }
        val result = taskRpc<TaskWriteResult>(
            functionName,
            taskWriteParameters(attempt),
            pinnedAccessToken,
        )
        // Creates have no task id to compare, so their result is returned unchecked.
        if (attempt.taskId != null && result.taskId != attempt.taskId) {
            error("Unexpected task write result")
        }
        return result
    }

    override suspend fun findTask(number: Long): Task = taskRpc<TaskRow>(
        function = "find_task_by_number_v2",
        parameters = buildJsonObject { put("target_number", number) },
    ).toDomain()

    override suspend fun updateSettings(
        timezoneName: String?,
        timeTrackingEnabled: Boolean,
        confirmTimezoneChange: Boolean,
    ) {
        // The reply is decoded as a JsonObject and discarded; a null timezoneName is sent as JSON
        // null.
        taskRpc<JsonObject>(
            function = "update_task_team_settings",
            parameters = buildJsonObject {
                put("new_timezone_name", timezoneName)
                put("new_time_tracking_enabled", timeTrackingEnabled)
                put("confirm_timezone_change", confirmTimezoneChange)
            },
        )
    }

    /**
     * from and until are sent unchanged and copied into the returned report.
     */
    override suspend fun loadReport(from: String, until: String): TaskWorkReport {
        val rows = taskRpc<TaskReportRow>(
            function = "task_time_report",
            parameters = buildJsonObject {
                put("period_start", from)
                put("period_end", until)
            },
        ).rows.map {
            // A missing userId becomes an empty string. days and minutes are kept only when
            // hasTime is set, and are null otherwise.
            TaskWorkReportEntry(
                taskId = it.taskId,
                taskNumber = it.taskNumber,
                text = it.text,
                userId = it.userId.orEmpty(),
                days = it.days.takeIf { _ -> it.hasTime },
                minutes = it.minutes.takeIf { _ -> it.hasTime },
                closedAt = it.closedAt.toDate(),
                closedReason = it.closedReason,
            )
        }
        return TaskWorkReport(
            from = from,
            until = until,
            entries = rows,
        )
    }

    /**
     * Being reified lets decodeAs use T at each call site.
     */
    private suspend inline fun <reified T : Any> taskRpc(
        function: String,
        parameters: JsonObject,
        pinnedAccessToken: String? = null,
    ): T = try {
        if (pinnedAccessToken == null) {
            client.postgrest.rpc(function, parameters)
                .decodeAs<T>()
        } else {
            val pinnedClient = pinnedTaskClient(client, pinnedAccessToken)
            try {
                pinnedClient.postgrest.rpc(function, parameters) { noRetry() }
                    .decodeAs<T>()
            } finally {
                // Closing in finally releases the temporary client whether the call succeeds or
                // throws.
                pinnedClient.close()
            }
        }
    } catch (throwable: Throwable) {
        // Cancellation, including withTimeout expiry, is rethrown untouched rather than mapped to
        // a business error.
        if (throwable is CancellationException) throw throwable
        // Takes the first PostgrestRestException in the cause chain that has a recognised ELMEVIO_
        // code and wraps the original throwable. With no match, the original is rethrown.
        generateSequence(throwable) { it.cause }
            .filterIsInstance<PostgrestRestException>()
            .mapNotNull { taskBusinessError(it.code, it.error) }
            .firstOrNull()
            ?.let { code -> throw TeamRpcException(code, throwable) }
        throw throwable
    }

    /**
     * Returns the current session only while it belongs to the attempt's user; being signed out or
     * signed in as another user throws IOException.
     */
    private fun ownedSession(attempt: TaskWriteAttempt): UserSession {
        val session = client.auth.currentSessionOrNull()
        if (session == null || client.auth.currentUserOrNull()?.id != attempt.userId) {
            throw IOException("Task command session changed")
        }
        return session
    }
}
