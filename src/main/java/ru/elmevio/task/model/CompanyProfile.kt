/*
 * Describes a company and its role sets; each role check counts a user only if that user is also
 * in memberIds.
 */
package ru.elmevio.task.model

data class CompanyProfile(
    val id: String,
    val name: String,
    val createdBy: String,
    val status: String,
    val adminIds: Set<String>,
    val leaderIds: Set<String>,
    val memberIds: Set<String>,
    val leaderMemberIds: Map<String, Set<String>> = emptyMap(),
    val timezoneName: String = "Europe/Moscow",
    val timeTrackingEnabled: Boolean = false,
) {
    fun isAdmin(uid: String) = uid in memberIds && uid in adminIds
    /**
     * A leader covers only the members listed under their own key in leaderMemberIds; a missing
     * key means no one.
     */
    fun isLeaderOf(leaderUid: String, memberUid: String): Boolean {
        return leaderUid in memberIds &&
            leaderUid in leaderIds &&
            memberUid in (leaderMemberIds[leaderUid].orEmpty())
    }
}
