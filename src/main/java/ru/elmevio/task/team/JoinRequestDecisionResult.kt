package ru.elmevio.task.team

import kotlinx.serialization.Serializable

/**
 * Result of approve_join_request / reject_join_request. No caller reads its fields, so both default.
 */
@Serializable
data class JoinRequestDecisionResult(
    val requestId: String = "",
    val status: String = "",
)
