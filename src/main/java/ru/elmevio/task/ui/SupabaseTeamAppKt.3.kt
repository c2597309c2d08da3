package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.elmevio.task.R
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.team.TeamRole

@Composable
private fun SupabaseTeamHomeScreen(
    membership: TeamMembershipState.ActiveMembership,
    onInvite: () -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit,
    onSettings: () -> Unit,
    onMemberClick: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
) {
    // Safe-drawing insets keep the bar and list clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WorkTopBar(
            title = stringResource(R.string.employees),
            isAdmin = TeamRole.ADMIN in membership.roles,
            topBarNavigationIcon = TopBarNavigationIcon.SEARCH,
            onNavigationClick = onBack,
            onInviteClick = onInvite,
            onLeaveTeamClick = onLeave,
            onDeleteTeamClick = onDelete,
            onSettingsClick = onSettings,
            onTopBarActionClick = onSearch
        )
        // Weight 1f gives the list only the height left under the top bar, so it scrolls within
        // the screen.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            // The id key keeps each row's state attached to its member when the list changes, so
            // ids must be unique; Compose throws on duplicate keys. A null or blank avatar URL is
            // passed on as an empty string.
            items(membership.members, key = { it.id }) { member ->
                WorkListItem(
                    avatar = member.avatarUrl?.takeIf { it.isNotBlank() } ?: "",
                    title = member.name,
                    showEnabledSwitch = false,
                    onMoreClick = { onMemberClick(member.id) }
                )
            }
        }
    }
}
