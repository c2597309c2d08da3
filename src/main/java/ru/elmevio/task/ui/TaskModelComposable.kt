package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState

// Holds the captured arguments and hands them, with the composer, to taskModelComposable.
class TaskModelComposable(
	private val p0: TeamBootstrapUiState,
	private val p1: TaskModelUiActions,
	private val p2: TeamMembershipState.ActiveMembership,
	private val p3: Function1<String, Unit>,
	private val p4: Function1<String, Unit>,
	private val p5: Function2<*, *, *>,
	private val p6: Function2<Long, Long, Unit>,
	private val p7: Function3<*, *, *, *>,
	private val p8: Function1<*, *>,
	private val p9: Function0<Unit>,
	private val p10: Function0<Unit>,
	private val p11: Function1<String, Unit>,
	private val p12: Function0<Unit>,
	private val p13: Function0<Unit>,
	private val p14: Function0<Unit>,
	private val p15: Function0<Unit>,
	private val p16: Function0<Unit>,
	private val p17: Function0<Unit>,
	private val p18: Function0<Unit>,
	private val p19: Function0<Unit>,
	private val p20: Int,
	private val p21: Int
) : Function2<Composer, Int?, Unit> {
	/**
	 * p9, p10 and p12 to p19 are all Function0<Unit>, and p3, p4 and p11 are Function1<String,
	 * Unit>; reordering among them compiles but swaps behaviour.
	 */
	override fun invoke(composer: Composer, int: Int?) {
		// p20 and p21 pass through unchanged, ahead of the composer and int.
		taskModelComposable(p0, p1, p2, 
			p3, 
			p4, 
			p5, 
			p6, 
			p7, 
			p8, 
			p9, 
			p10, 
			p11, 
			p12, 
			p13, 
			p14, 
			p15, 
			p16, 
			p17, 
			p18, 
			p19, p20, p21, composer, int)
	}
}
