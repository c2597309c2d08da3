/*
 * Both flags must hold: a refresh failure with no stored session returns false.
 */
package ru.elmevio.task.auth

object AuthSessionPolicy {
    /** A refresh that failed while the session is still stored keeps the signed-in screens. */
    fun shouldKeepAuthenticatedUi(hasLocalSession: Boolean, isRefreshFailure: Boolean): Boolean =
        hasLocalSession && isRefreshFailure
}
