/*
 * Tells the team view model the app went to the background when the resume effect that created
 * this result is paused or disposed.
 */
package ru.elmevio.task.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import ru.elmevio.task.team.TeamBootstrapViewModel

internal class TeamBackgroundEffect(
    private val owner: LifecycleResumePauseEffectScope,
    private val teamViewModel: TeamBootstrapViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        teamViewModel.onBackground()
    }
}
