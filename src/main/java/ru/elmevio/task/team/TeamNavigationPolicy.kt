/*
 * Decides team-area navigation: whether a freshly loaded membership state should enter the
 * workspace, and which screen back leads to.
 */
package ru.elmevio.task.team

internal object TeamNavigationPolicy {
    fun entersWorkspace(
        previous: TeamMembershipState,
        loaded: TeamMembershipState,
    ): Boolean {
        // True only when entering an active membership that differs from before; e.g. Loading to
        // ActiveMembership gives true, while reloading the same team and user gives false.
        return loaded is TeamMembershipState.ActiveMembership && (
            previous !is TeamMembershipState.ActiveMembership ||
                previous.team.id != loaded.team.id ||
                previous.currentUserId != loaded.currentUserId
        )
    }

    fun backDestination(
        current: SupabaseTeamScreen,
        previous: SupabaseTeamScreen,
    ): SupabaseTeamScreen {
        // HOME and TASKS both lead back to TASKS; any other screen returns to the previous one
        // only if it was TASKS or HOME, otherwise TASKS.
        return when (current) {
            SupabaseTeamScreen.HOME,
            SupabaseTeamScreen.TASKS,
            -> SupabaseTeamScreen.TASKS
            else -> previous.takeIf { destination ->
                destination == SupabaseTeamScreen.TASKS ||
                    destination == SupabaseTeamScreen.HOME
            } ?: SupabaseTeamScreen.TASKS
        }
    }
}
