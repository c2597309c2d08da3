/*
 * Collects realtime events for the view model. A SUBSCRIBED event marks realtime state as
 * subscribed, and any event the refresh policy accepts queues a refresh. That refresh is tagged
 * with whether it came from subscribing or from a change.
 */
package ru.elmevio.task.team

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TeamRealtimeEventCollector(
    private val model: TeamBootstrapViewModel,
) : FlowCollector<TeamRealtimeEvent> {
    override suspend fun emit(value: TeamRealtimeEvent) {
        if (value == TeamRealtimeEvent.SUBSCRIBED) {
            model._state.update {
                it.copy(
                    realtimeState = realtimeStateAfter(TeamRealtimeTransition.SUBSCRIBED),
                )
            }
        }
        if (TeamRefreshPolicy.shouldRefresh(value)) {
            model.queueRefresh(
                if (value == TeamRealtimeEvent.SUBSCRIBED) {
                    TeamRefreshTrigger.REALTIME_SUBSCRIBED
                } else {
                    TeamRefreshTrigger.REALTIME_CHANGE
                },
            )
        }
    }
}
