package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState

// Holds the captured arguments and hands them, with the list scope, to teamListContent.
class TeamListContent(
	private val p0: TeamBootstrapUiState,
	private val p1: Function1<String?, Unit>,
	private val p2: Function1<*, *>,
	private val p3: Function0<Unit>,
	private val p4: MutableState<String?>,
	private val p5: MutableState<String?>,
	private val p6: TeamMembershipState.ActiveMembership,
	private val p7: TaskModelUiActions,
	private val p8: MutableState<String?>,
	private val p9: Function0<Unit>,
	private val p10: Function0<Unit>,
	private val p11: List<*>,
	private val p12: Function1<String?, Unit>,
	private val p13: Function2<Long, Long, Unit>,
	private val p14: Function2<*, *, *>,
	private val p15: Function3<*, *, *, *>
) : Function1<LazyListScope, Unit> {
	/**
	 * Several MutableState<String?> and Function1<String?, Unit> arguments share a type, so only
	 * their position keeps them apart.
	 */
	override fun invoke(lazyListScope: LazyListScope) {
		// The list scope goes last, after every captured argument.
		teamListContent(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, lazyListScope)
	}
}
