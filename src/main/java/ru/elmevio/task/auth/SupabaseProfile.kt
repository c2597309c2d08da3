package ru.elmevio.task.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user's row of the profiles table. */
@Serializable
data class SupabaseProfile(
    val id: String,
    val surname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val birthday: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
