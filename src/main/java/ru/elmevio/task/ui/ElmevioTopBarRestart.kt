/*
 * Keeps twenty-two top-bar values, fixed at construction, and on every invoke passes them
 * unchanged to ElmevioTaskAppBodies.elmevioTopBarRestart, followed by the composer and the force
 * Int. The class computes nothing and has no mutable fields, so a new title, user list or callback
 * set means a new instance. Arguments go out in constructor order, which is not the order the
 * fields are declared in.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.UserProfile

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
internal class ElmevioTopBarRestart : (Composer, Int) -> Unit {
    /**
     * The field order below has no effect. Only the constructor parameter order and the argument
     * order in invoke must line up with the target method.
     */
    @JvmField val title: String
    @JvmField val isAdmin: Boolean
    @JvmField val onAccountSettings: () -> Unit
    @JvmField val onHelp: () -> Unit
    /**
     * logoutAsked is a snapshot taken when the object is built. A later change from its source
     * reaches the body only through a newly built instance.
     */
    @JvmField val logoutAsked: Boolean
    @JvmField val onLogoutAsk: () -> Unit
    @JvmField val onLogoutConfirm: () -> Unit
    @JvmField val onLogoutDismiss: () -> Unit
    @JvmField val subtitle: String
    @JvmField val onSubtitleClick: () -> Unit
    /**
     * background is kept as a raw Long and forwarded untouched, so nothing here reads or checks
     * its value.
     */
    @JvmField val background: Long
    /**
     * changed, changed1 and defaults are captured once, unlike the composer and force, which
     * arrive fresh with each call.
     */
    @JvmField val changed: Int
    @JvmField val navigationIcon: TopBarNavigationIcon
    @JvmField val changed1: Int
    @JvmField val defaults: Int
    @JvmField val onNavigationClick: () -> Unit
    /**
     * The list reference is stored as given. If the caller mutates the list behind it, the change
     * shows up at the next invoke.
     */
    @JvmField val users: List<UserProfile>
    @JvmField val selectedUserId: String
    @JvmField val onUserSelected: (String) -> Unit
    @JvmField val onShowUsers: () -> Unit
    @JvmField val onCompanySettings: () -> Unit
    @JvmField val onJoinRequests: () -> Unit

    /**
     * Ten callbacks share the () -> Unit type and are spread around logoutAsked and subtitle. A
     * misplaced one still compiles and invokes the wrong action.
     */
    constructor(title: String, isAdmin: Boolean, navigationIcon: TopBarNavigationIcon, onNavigationClick: () -> Unit, users: List<UserProfile>, selectedUserId: String, onUserSelected: (String) -> Unit, onShowUsers: () -> Unit, onCompanySettings: () -> Unit, onJoinRequests: () -> Unit, onAccountSettings: () -> Unit, onHelp: () -> Unit, logoutAsked: Boolean, onLogoutAsk: () -> Unit, onLogoutConfirm: () -> Unit, onLogoutDismiss: () -> Unit, subtitle: String, onSubtitleClick: () -> Unit, background: Long, changed: Int, changed1: Int, defaults: Int) {
        this.title = title
        this.isAdmin = isAdmin
        this.navigationIcon = navigationIcon
        this.onNavigationClick = onNavigationClick
        this.users = users
        this.selectedUserId = selectedUserId
        this.onUserSelected = onUserSelected
        this.onShowUsers = onShowUsers
        this.onCompanySettings = onCompanySettings
        this.onJoinRequests = onJoinRequests
        this.onAccountSettings = onAccountSettings
        this.onHelp = onHelp
        this.logoutAsked = logoutAsked
        this.onLogoutAsk = onLogoutAsk
        this.onLogoutConfirm = onLogoutConfirm
        this.onLogoutDismiss = onLogoutDismiss
        this.subtitle = subtitle
        this.onSubtitleClick = onSubtitleClick
        this.background = background
        this.changed = changed
        this.changed1 = changed1
        this.defaults = defaults
    }

    /**
     * 22 captured values precede the composer and force, including the Long background and the three
     * Ints changed, changed1 and defaults. Each is forwarded in declaration order, and a mismatch
     * among same-typed values changes behaviour without a compile error.
     */
    override fun invoke(composer: Composer, force: Int) {
        return ElmevioTaskAppBodies.elmevioTopBarRestart(this.title, this.isAdmin, this.navigationIcon, this.onNavigationClick, this.users, this.selectedUserId, this.onUserSelected, this.onShowUsers, this.onCompanySettings, this.onJoinRequests, this.onAccountSettings, this.onHelp, this.logoutAsked, this.onLogoutAsk, this.onLogoutConfirm, this.onLogoutDismiss, this.subtitle, this.onSubtitleClick, this.background, this.changed, this.changed1, this.defaults, composer, force)
    }
}
