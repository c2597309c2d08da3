/*
 * Converts the join request, member and optional task change flows into TeamRealtimeEvent signals
 * with asInvalidationSignals. It merges them with the extra event flows and sends every signal to
 * the producer.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/** Normalizes and merges invalidation signals from all tracked team tables. */
internal class RelatedChangesCollector(
    private val joinChanges: Flow<PostgresAction>,
    private val memberChanges: Flow<PostgresAction>,
    private val taskChanges: Flow<PostgresAction>?,
    private val relatedChanges: List<Flow<TeamRealtimeEvent>>,
    private val scope: ProducerScope<TeamRealtimeEvent>,
) {
    suspend fun collectAll() {
        // listOfNotNull turns a null taskChanges into an empty list, so no tasks source is merged.
        merge(
            joinChanges.asInvalidationSignals("join_requests"),
            memberChanges.asInvalidationSignals("team_members"),
            *listOfNotNull(taskChanges?.asInvalidationSignals("tasks")).toTypedArray(),
            *relatedChanges.toTypedArray(),
        ).collect(TeamEventForwarder(scope))
    }
}
