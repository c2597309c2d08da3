package ru.elmevio.task.team

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Forwards collected realtime signals into the producer scope. */
internal class TeamEventForwarder(
    private val scope: ProducerScope<TeamRealtimeEvent>,
) : FlowCollector<TeamRealtimeEvent> {
    override suspend fun emit(value: TeamRealtimeEvent) {
        // send suspends while the producer buffer is full, which slows the upstream flows.
        scope.send(value)
    }
}
