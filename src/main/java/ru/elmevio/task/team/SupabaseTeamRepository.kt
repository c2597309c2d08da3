package ru.elmevio.task.team

import io.github.jan.supabase.realtime.HasOldRecord
import io.github.jan.supabase.realtime.HasRecord
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun PostgresAction.toTeamRealtimeEvent(): TeamRealtimeEvent =
    when (this) {
        is PostgresAction.Insert -> TeamRealtimeEvent.ROW_INSERTED
        is PostgresAction.Update -> TeamRealtimeEvent.ROW_UPDATED
        is PostgresAction.Delete -> TeamRealtimeEvent.ROW_DELETED
        is PostgresAction.Select -> TeamRealtimeEvent.ROW_SELECTED
    }

/**
 * Only UNSUBSCRIBED triggers a retry; every other status returns false.
 */
internal fun shouldRetryRealtimeChannel(status: RealtimeChannel.Status): Boolean = status == RealtimeChannel.Status.UNSUBSCRIBED

/**
 * An exception thrown by remove becomes a failed Result instead of reaching the caller.
 */
internal suspend fun removeRealtimeChannel(remove: suspend () -> Unit): Result<Unit> =
    runCatching { remove() }

// Row id and team id of the change, taken from the new record when there is one, otherwise from the old one.
private fun PostgresAction.safeRealtimeMetadata(): Pair<String?, String?> {
    val record =
        when (this) {
            is HasRecord -> record
            is HasOldRecord -> oldRecord
        }
    // Objects, arrays and JSON null all give null rather than throwing.
    fun value(name: String): String? {
        val primitive = record[name] as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }
    return value("id") to value("team_id")
}

/**
 * The event passes through unchanged; ids are only logged, shown as "unavailable" when missing.
 */
private fun Flow<PostgresAction>.asInvalidationSignals(table: String): Flow<TeamRealtimeEvent> =
    map { action: PostgresAction ->
        val event = action.toTeamRealtimeEvent()
        val (rowId, teamId) = action.safeRealtimeMetadata()
        RealtimeTelemetry.debug(
            "event received table=$table event=${event.name} rowId=${rowId ?: "unavailable"} teamId=${teamId ?: "unavailable"}"
        )
        event
    }
