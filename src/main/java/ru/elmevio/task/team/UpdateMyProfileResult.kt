/*
 * Serializable profile-update result; a missing birthday decodes as null.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyProfileResult(
    val userId: String,
    val surname: String,
    val phone: String,
    val birthday: String? = null
)
