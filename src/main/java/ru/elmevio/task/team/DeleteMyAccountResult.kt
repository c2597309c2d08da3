/*
 * Serializable outcome of deleting one's own account; alreadyDeleted defaults to false when
 * omitted.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMyAccountResult(
    val deleted: Boolean,
    val alreadyDeleted: Boolean = false,
)
