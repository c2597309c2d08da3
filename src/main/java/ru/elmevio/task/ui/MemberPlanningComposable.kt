package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary

// Holds the captured arguments and hands them, with the composer, to memberPlanningComposable.
class MemberPlanningComposable(
	private val p0: TeamBootstrapUiState,
	private val p1: PlanningTimesActions,
	private val p2: TeamMemberSummary,
	private val p3: Boolean,
	private val p4: Function1<String, Unit>,
	private val p5: Function1<String, Unit>,
	private val p6: Function1<String, Unit>,
	private val p7: Function0<Unit>,
	private val p8: Function0<Unit>,
	private val p9: Function0<Unit>,
	private val p10: Function0<Unit>,
	private val p11: Function0<Unit>,
	private val p12: Function0<Unit>,
	private val p13: Function0<Unit>,
	private val p14: Function0<Unit>,
	private val p15: Function0<Unit>,
	private val p16: Int,
	private val p17: Int
) : Function2<Composer, Int?, Unit> {
	/**
	 * Order matters: p4 to p6 and p7 to p15 share types, so a swapped argument still compiles and
	 * silently exchanges callbacks.
	 */
	override fun invoke(composer: Composer, int: Int?) {
		// p16 and p17 pass through unchanged, just before the composer and int.
		memberPlanningComposable(p0, p1, p2, p3, 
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
			p16, p17, composer, int)
	}
}
