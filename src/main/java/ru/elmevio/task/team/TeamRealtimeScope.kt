/*
 * Maps the thing being watched onto a realtime channel key.
 */
package ru.elmevio.task.team

/** What the realtime invalidation stream should watch. */
sealed interface TeamRealtimeScope {
    val channelKey: String

    data class ActiveTeam(val teamId: String) : TeamRealtimeScope {
        /**
         * The prefix keeps scopes apart: team "7" gives "team-7", and request "7" gives
         * "request-7".
         */
        override val channelKey: String = "team-$teamId"
    }

    data class PendingRequest(val requestId: String) : TeamRealtimeScope {
        override val channelKey: String = "request-$requestId"
    }
}
