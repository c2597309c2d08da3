package ru.elmevio.task.team

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.logging.LogLevel
import io.github.jan.supabase.postgrest.Postgrest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.TaskMemberListEntry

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
 * Builds a separate client that sends the given token on every request, reusing the source URL and
 * key, with logging off.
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
    if (sqlState != "P0001") return null
    // The match is anchored, so any extra text or lowercase letters after ELMEVIO_ gives null.
    return Regex("""^YULIK_([A-Z_]+)$""").matchEntire(error)
        ?.groupValues
        ?.get(1)
        ?.let { TeamBusinessErrorCode.fromWireValue(it) }
}

fun validatedMemberList(
    entries: List<TaskMemberListEntry>,
    memberId: String?,
    readableIds: Set<String>
): Map<String, TaskMemberListEntry> {
    // An empty list passes. A null memberId only matches entries whose memberId is also null.
    check(
        entries.all {
            it.memberId == memberId &&
                it.taskId in readableIds &&
                it.position > 0
        }
    ) { "Unexpected task list projection" }
    // Unique task ids mean associateBy below never drops an entry.
    check(entries.map { it.taskId }.distinct().size == entries.size) { "Duplicate task list projection" }
    check(entries.map { it.position }.distinct().size == entries.size) { "Duplicate task list projection" }
    return entries.associateBy { it.taskId }
}

// Falls back to an offset-aware parse when the timestamp isn't a plain instant.
internal fun String.toDate(): Date {
    return Date.from(runCatching { Instant.parse(this) }.getOrElse { OffsetDateTime.parse(this).toInstant() })
}
