/*
 * Captures the company settings screen's state, its callbacks and two Int values as a (Composer,
 * Int) -> Unit. invoke calls ElmevioTaskAppBodies.companySettingsScreenRestart with them, followed
 * by the call-time composer and force. Every captured value is fixed when the object is built, so
 * only composer and force differ between calls.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.viewmodel.CompanySettingsSection
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class CompanySettingsScreenRestart : (Composer, Int) -> Unit {
    @JvmField val state: ElmevioTaskUiState
    /**
     * onCompanyNameChange, onToggleEmployee, onApprove and onReject all have type (String) ->
     * Unit.
     */
    @JvmField val onCompanyNameChange: (String) -> Unit
    @JvmField val onToggleEmployee: (String) -> Unit
    @JvmField val onApprove: (String) -> Unit
    @JvmField val onReject: (String) -> Unit
    /**
     * onBack, onHome, onAccountSettings, onHelp, onLogout and onCopied, together with
     * onSaveCompanyName, onCopyId and onCopyInvitation, all have type () -> Unit.
     */
    @JvmField val onBack: () -> Unit
    @JvmField val onHome: () -> Unit
    @JvmField val onAccountSettings: () -> Unit
    @JvmField val onHelp: () -> Unit
    @JvmField val onLogout: () -> Unit
    @JvmField val onCopied: () -> Unit
    /**
     * changed and changed1 are Ints that this class only stores and forwards.
     */
    @JvmField val changed: Int
    @JvmField val onSaveCompanyName: () -> Unit
    @JvmField val changed1: Int
    @JvmField val onToggleSection: (CompanySettingsSection) -> Unit
    /**
     * onSetUserActive, onSetUserAdmin and onSetUserLeader share (String, Boolean) -> Unit, so only
     * their positions keep them apart.
     */
    @JvmField val onSetUserActive: (String, Boolean) -> Unit
    @JvmField val onSetUserAdmin: (String, Boolean) -> Unit
    @JvmField val onSetLeaderMember: (String, String, Boolean) -> Unit
    @JvmField val onSetUserLeader: (String, Boolean) -> Unit
    @JvmField val onCopyId: () -> Unit
    @JvmField val onCopyInvitation: () -> Unit

    /**
     * Many parameters share the () -> Unit or (String) -> Unit type, so a reordering here that isn't
     * mirrored in invoke still compiles and silently swaps callbacks.
     */
    constructor(state: ElmevioTaskUiState, onCompanyNameChange: (String) -> Unit, onSaveCompanyName: () -> Unit, onToggleSection: (CompanySettingsSection) -> Unit, onSetUserActive: (String, Boolean) -> Unit, onSetUserAdmin: (String, Boolean) -> Unit, onSetLeaderMember: (String, String, Boolean) -> Unit, onSetUserLeader: (String, Boolean) -> Unit, onCopyId: () -> Unit, onCopyInvitation: () -> Unit, onToggleEmployee: (String) -> Unit, onApprove: (String) -> Unit, onReject: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit, onAccountSettings: () -> Unit, onHelp: () -> Unit, onLogout: () -> Unit, onCopied: () -> Unit, changed: Int, changed1: Int) {
        // Each field is assigned once, with no defaults or checks, so later changes to the
        // caller's values do not reach this instance.
        this.state = state
        this.onCompanyNameChange = onCompanyNameChange
        this.onSaveCompanyName = onSaveCompanyName
        this.onToggleSection = onToggleSection
        this.onSetUserActive = onSetUserActive
        this.onSetUserAdmin = onSetUserAdmin
        this.onSetLeaderMember = onSetLeaderMember
        this.onSetUserLeader = onSetUserLeader
        this.onCopyId = onCopyId
        this.onCopyInvitation = onCopyInvitation
        this.onToggleEmployee = onToggleEmployee
        this.onApprove = onApprove
        this.onReject = onReject
        this.onBack = onBack
        this.onHome = onHome
        this.onAccountSettings = onAccountSettings
        this.onHelp = onHelp
        this.onLogout = onLogout
        this.onCopied = onCopied
        // changed and changed1 come last, matching their trailing position in the invoke call.
        this.changed = changed
        this.changed1 = changed1
    }

    /**
     * Every call uses the captured values and passes composer and force through unchanged.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The arguments follow the constructor order exactly. Keeping this call, the constructor
        // and the body's signature in the same order prevents a silent swap between callbacks of
        // the same type.
        return ElmevioTaskAppBodies.companySettingsScreenRestart(this.state, this.onCompanyNameChange, this.onSaveCompanyName, this.onToggleSection, this.onSetUserActive, this.onSetUserAdmin, this.onSetLeaderMember, this.onSetUserLeader, this.onCopyId, this.onCopyInvitation, this.onToggleEmployee, this.onApprove, this.onReject, this.onBack, this.onHome, this.onAccountSettings, this.onHelp, this.onLogout, this.onCopied, this.changed, this.changed1, composer, force)
    }
}
