/*
 * Adapts the task list header to a (Composer, Int) -> Unit function. The constructor fixes the
 * admin flag, nine callbacks, the title, the title-click handler and three Int masks. Each invoke
 * sends them on with the caller's composer and force. The header is then drawn by TaskListHeader,
 * which gets no onReport or showBack on this path. Its defaults therefore apply: the back button
 * is shown and no report button appears. A changed title or callback needs a new instance, since
 * the fields are never updated.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer

/** Passes the captured header state and callbacks on to [taskSectionHeader] with the current composer. */
class TaskListHeaderContent(
    private val isAdmin: Boolean,
    private val onBack: () -> Unit,
    private val onSearch: () -> Unit,
    private val onShowTeam: () -> Unit,
    private val onHome: () -> Unit,
    private val onShowTeamSettings: () -> Unit,
    private val onShowAccountSettings: () -> Unit,
    private val onShowHelp: () -> Unit,
    private val onLogout: () -> Unit,
    private val title: String,
    private val onTitleClick: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Returns Unit. All drawing happens inside taskSectionHeader, and this object keeps no state
     * between calls.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Nine () -> Unit callbacks and the Ints changed, changed1 and defaults are passed by
        // position. A swap compiles but wires the wrong handler or flags. composer and force go
        // last, unchanged.
        taskSectionHeader(
            isAdmin,
            onBack,
            onSearch,
            onShowTeam,
            onHome,
            onShowTeamSettings,
            onShowAccountSettings,
            onShowHelp,
            onLogout,
            title,
            onTitleClick,
            changed,
            changed1,
            defaults,
            composer,
            force
        )
    }
}
