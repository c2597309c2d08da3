/*
 * Member profile where only id and surname are required; other fields have defaults.
 */
package ru.elmevio.task.team

data class TeamMemberSummary(
    val id: String,
    val surname: String,
    val email: String = "",
    val phone: String = "",
    val birthday: String? = null,
    val avatarPath: String? = null,
    val isActive: Boolean = true,
    val deletedAt: String? = null,
)
