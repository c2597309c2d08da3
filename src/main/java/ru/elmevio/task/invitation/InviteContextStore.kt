/*
 * Keeps one pending invite flow in a private SharedPreferences file: the invite token, an
 * invitation preview, the owner the flow is bound to, the attempted invitation id and a saved join
 * request. Each write is synchronous through commit and wrapped in check, so a failed write throws
 * IllegalStateException. Saving a different token or clearing it wipes every key, dropping the
 * earlier preview, owner and request.
 */
package ru.elmevio.task.invitation

import android.content.Context

import ru.elmevio.task.team.TeamInvitationPreview

class InviteContextStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun readToken(): String? = preferences.getString(INVITE_TOKEN_KEY, null)

    fun saveToken(token: String) {
        // An unchanged token returns early, so the stored preview and request survive a repeated
        // save.
        if (readToken() == token) return
        check(preferences.edit().clear().putString(INVITE_TOKEN_KEY, token).commit())
    }

    fun clearToken() {
        // Clears the whole file, not only the token.
        check(preferences.edit().clear().commit())
    }

    fun savePreview(value: TeamInvitationPreview) {
        check(preferences.edit()
            .putString("previewId", value.invitationId)
            .putString("previewName", value.teamName)
            .putString("previewTeam", value.teamId)
            .putString("previewExpiry", value.expiresAt)
            .commit())
    }

    fun readPreview(): TeamInvitationPreview? {
        // Only previewId decides whether a preview exists; status is always "saved", and a missing
        // name or expiry becomes an empty string.
        val id = preferences.getString("previewId", null) ?: return null
        return TeamInvitationPreview(
            id,
            preferences.getString("previewName", "").orEmpty(),
            "saved",
            preferences.getString("previewExpiry", "").orEmpty(),
            preferences.getString("previewTeam", null),
        )
    }

    fun saveRequest(owner: String, requestId: String, teamId: String, teamName: String) {
        check(preferences.edit()
            .putString("owner", owner)
            .putString("request", requestId)
            .putString("team", teamId)
            .putString("name", teamName)
            .commit())
    }

    fun beginRequest(owner: String, preview: TeamInvitationPreview) {
        check(preferences.edit()
            .putString("owner", owner)
            .putString("attemptInvitation", preview.invitationId)
            .commit())
    }

    fun boundOwner(): String? = preferences.getString("owner", null)

    /**
     * Returns null when the stored owner differs; for example, beginRequest("a", p) followed by
     * attemptedInvitationFor("b") gives null.
     */
    fun attemptedInvitationFor(owner: String): String? = preferences.getString(
        "attemptInvitation",
        null,
    )
        ?.takeIf { boundOwner() == owner }

    fun requestFor(owner: String): SavedInvitationRequest? {
        // The owner must match, and the request and team ids must both be present; the name falls
        // back to an empty string.
        if (preferences.getString("owner", null) != owner) return null
        val request = preferences.getString("request", null) ?: return null
        val team = preferences.getString("team", null) ?: return null
        return SavedInvitationRequest(
            request,
            team,
            preferences.getString("name", "").orEmpty()
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "supabase_invite_context"
        const val INVITE_TOKEN_KEY = "pending_invite_token"
    }
}
