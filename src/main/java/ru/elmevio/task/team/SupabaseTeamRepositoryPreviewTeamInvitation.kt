/*
 * Previews an invitation by token through the provider's public client rather than the
 * repository's own client.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.postgrest.postgrest
import ru.elmevio.task.auth.SupabaseClientProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The receiver is not used. Exceptions propagate unless the caller wraps the call, as
 * previewTeamInvitation does with rpcCall.
 */
suspend fun SupabaseTeamRepository.previewTeamInvitationCall(token: String): TeamInvitationPreview {
        val postgrest = SupabaseClientProvider.publicClient.postgrest
        return postgrest.rpc(
            function = "preview_team_invitation",
            parameters = buildJsonObject {
                put("invite_token", token)
            }
        ).decodeAs<TeamInvitationPreview>()
}
