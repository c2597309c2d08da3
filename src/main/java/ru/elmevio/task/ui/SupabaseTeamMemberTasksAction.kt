package ru.elmevio.task.ui

import ru.elmevio.task.team.TeamMemberSummary

// Opens the task list of the given member.
internal class SupabaseTeamMemberTasksAction (
	private val onMemberTasks: (String) -> Unit,
	private val member: TeamMemberSummary
) : Function0<Unit> {
	/**
	 * Reads member.id at each call, not when the action is built.
	 */
	override fun invoke() {
		onMemberTasks(member.id)
	}

}
