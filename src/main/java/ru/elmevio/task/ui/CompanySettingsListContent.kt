/*
 * Wraps the company settings lazy list body as a (LazyListScope) -> Unit. The constructor captures
 * the state, the company profile and the callbacks. invoke passes them, with the scope last, to
 * ElmevioTaskAppBodies.companySettingsList. Nothing is recomputed at invoke time, so each call
 * sees the values captured when the object was built.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.viewmodel.CompanySettingsSection
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a lazy list content lambda and forwards them to its body in ElmevioTaskAppBodies.
class CompanySettingsListContent : (LazyListScope) -> Unit {
    @JvmField val state: ElmevioTaskUiState
    @JvmField val onCompanyNameChange: (String) -> Unit
    /**
     * onSetUserActive, onSetUserAdmin and onSetUserLeader all have type (String, Boolean) -> Unit,
     * so only their positions in the constructor and in invoke keep them apart.
     */
    @JvmField val onSetUserActive: (String, Boolean) -> Unit
    @JvmField val onSetUserAdmin: (String, Boolean) -> Unit
    @JvmField val onSetUserLeader: (String, Boolean) -> Unit
    /**
     * This is the only callback taking two Strings and a Boolean, so its type alone prevents a
     * swap with another field.
     */
    @JvmField val onSetLeaderMember: (String, String, Boolean) -> Unit
    @JvmField val onToggleSection: (CompanySettingsSection) -> Unit
    @JvmField val onSaveCompanyName: () -> Unit
    /**
     * The company profile is fixed when this object is built; a changed profile needs a new
     * instance.
     */
    @JvmField val company: CompanyProfile
    @JvmField val onCopyId: () -> Unit
    @JvmField val onCopyInvitation: () -> Unit
    @JvmField val onToggleEmployee: (String) -> Unit
    @JvmField val onApprove: (String) -> Unit
    @JvmField val onReject: (String) -> Unit

    /**
     * The parameters come in a different order from the field declarations. The call in invoke
     * follows this constructor order, not the field order.
     */
    constructor(state: ElmevioTaskUiState, onCompanyNameChange: (String) -> Unit, onToggleSection: (CompanySettingsSection) -> Unit, onSaveCompanyName: () -> Unit, company: CompanyProfile, onCopyId: () -> Unit, onCopyInvitation: () -> Unit, onToggleEmployee: (String) -> Unit, onApprove: (String) -> Unit, onReject: (String) -> Unit, onSetUserActive: (String, Boolean) -> Unit, onSetUserAdmin: (String, Boolean) -> Unit, onSetUserLeader: (String, Boolean) -> Unit, onSetLeaderMember: (String, String, Boolean) -> Unit) {
        this.state = state
        this.onCompanyNameChange = onCompanyNameChange
        this.onToggleSection = onToggleSection
        this.onSaveCompanyName = onSaveCompanyName
        this.company = company
        this.onCopyId = onCopyId
        this.onCopyInvitation = onCopyInvitation
        this.onToggleEmployee = onToggleEmployee
        this.onApprove = onApprove
        this.onReject = onReject
        this.onSetUserActive = onSetUserActive
        this.onSetUserAdmin = onSetUserAdmin
        this.onSetUserLeader = onSetUserLeader
        this.onSetLeaderMember = onSetLeaderMember
    }

    /**
     * The body runs against the LazyListScope receiver, which follows the 14 captured values.
     */
    override fun invoke(scope: LazyListScope) {
        // onCompanyNameChange, onToggleEmployee, onApprove and onReject share (String) -> Unit,
        // and onSaveCompanyName, onCopyId and onCopyInvitation share () -> Unit. Only this
        // positional order keeps them apart.
        return ElmevioTaskAppBodies.companySettingsList(this.state, this.onCompanyNameChange, this.onToggleSection, this.onSaveCompanyName, this.company, this.onCopyId, this.onCopyInvitation, this.onToggleEmployee, this.onApprove, this.onReject, this.onSetUserActive, this.onSetUserAdmin, this.onSetUserLeader, this.onSetLeaderMember, scope)
    }
}
