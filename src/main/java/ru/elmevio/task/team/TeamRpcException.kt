/*
 * Wraps a failure with a business code, whose wireValue goes into the message.
 */
package ru.elmevio.task.team

class TeamRpcException(
    val businessCode: TeamBusinessErrorCode,
    cause: Throwable
) : Exception("Team RPC failed: ${businessCode.wireValue}", cause)
