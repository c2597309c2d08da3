/*
 * Holds a user's profile as an immutable value, where only uid, surname, email and the nullable
 * company id have no defaults.
 */
package ru.elmevio.task.model

import java.util.Date

data class UserProfile(
    val uid: String,
    val surname: String,
    val email: String,
    val companyId: String?,
    val isActive: Boolean = true,
    val phone: String = "",
    val birthday: Date? = null,
    val avatarUrl: String? = null,
    val deletedAt: Date? = null
)
