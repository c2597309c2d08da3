package ru.elmevio.task.team

/**
 * Invitation lifecycle state.
 *
 * - `ACTIVE` - invitation may still be used.
 * - `USED` - invitation has already been claimed.
 * - `EXPIRED` - invitation expiration time has already passed.
 * - `REVOKED` - invitation was revoked.
 */
enum class TeamInvitationStatus {
    ACTIVE,
    USED,
    EXPIRED,
    REVOKED;

    /**
     * Matching is case-sensitive, so "Active" or "ACTIVE" also falls back to EXPIRED rather than
     * ACTIVE.
     */
    companion object {
        /**
         * Parses a wire status value; unknown values map to [EXPIRED].
         */
        fun fromWireValue(value: String): TeamInvitationStatus = when (value) {
            "active" -> ACTIVE
            "expired" -> EXPIRED
            "used" -> USED
            "revoked" -> REVOKED
            else -> EXPIRED
        }
    }
}
