/*
 * Records a user's request to join a company, with its creation time and status.
 */
package ru.elmevio.task.model

import java.util.Date

data class JoinRequest(
    val userId: String,
    val companyId: String,
    val createdAt: Date,
    val status: String,
    val surname: String
)
