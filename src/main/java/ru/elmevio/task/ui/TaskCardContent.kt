/*
 * Holds the full set of values one task card was built with, and when Compose invokes it with a
 * composer and a changed mask, draws the card through ElmevioTaskAppBodies.taskCard. Plain values
 * such as task, busy, expanded and showHistory are snapshots fixed at construction. The five
 * MutableState holders are shared with whoever built the card, so what they track outlives a
 * single invocation of this instance.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class TaskCardContent : (Composer, Int) -> Unit {
    @JvmField val text: String
    @JvmField val expanded: Boolean
    @JvmField val acceptorMenu: MutableState<Boolean>
    @JvmField val users: List<UserProfile>
    @JvmField val onApproverChanged: (String, String?) -> Unit
    @JvmField val onAdvance: (String) -> Unit
    @JvmField val onReturn: (String) -> Unit
    /**
     * historyOpen is a shared holder, separate from showHistory, which is a plain Boolean fixed at
     * construction.
     */
    @JvmField val historyOpen: MutableState<Boolean>
    /**
     * editing, editText and editDescription are star-projected, so through these fields their
     * value reads as Any? and cannot be assigned.
     */
    @JvmField val editing: MutableState<*>
    @JvmField val editText: MutableState<*>
    @JvmField val editDescription: MutableState<*>
    @JvmField val task: Task
    @JvmField val busy: Boolean
    @JvmField val permissions: TaskPermissions
    @JvmField val ownScreen: Boolean
    @JvmField val state: ElmevioTaskUiState
    @JvmField val creatorName: String
    @JvmField val acceptorName: String
    @JvmField val showHistory: Boolean

    /**
     * The five MutableState holders and the three Strings (text, creatorName, acceptorName) are told
     * apart only by position. The holders are kept as references, so the body reads and writes the
     * same state objects the caller passed.
     */
    constructor(text: String, expanded: Boolean, task: Task, busy: Boolean, permissions: TaskPermissions, ownScreen: Boolean, state: ElmevioTaskUiState, creatorName: String, acceptorName: String, showHistory: Boolean, acceptorMenu: MutableState<Boolean>, users: List<UserProfile>, onApproverChanged: (String, String?) -> Unit, onAdvance: (String) -> Unit, onReturn: (String) -> Unit, historyOpen: MutableState<Boolean>, editing: MutableState<*>, editText: MutableState<*>, editDescription: MutableState<*>) {
        this.text = text
        this.expanded = expanded
        this.task = task
        this.busy = busy
        this.permissions = permissions
        this.ownScreen = ownScreen
        this.state = state
        this.creatorName = creatorName
        this.acceptorName = acceptorName
        this.showHistory = showHistory
        this.acceptorMenu = acceptorMenu
        this.users = users
        this.onApproverChanged = onApproverChanged
        this.onAdvance = onAdvance
        this.onReturn = onReturn
        this.historyOpen = historyOpen
        this.editing = editing
        this.editText = editText
        this.editDescription = editDescription
    }

    /**
     * 19 captured values come first, then the call-time composer and Int. No trailing Int values are
     * captured.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments follow the constructor's parameter order, which differs from the field
        // declaration order.
        return ElmevioTaskAppBodies.taskCard(this.text, this.expanded, this.task, this.busy, this.permissions, this.ownScreen, this.state, this.creatorName, this.acceptorName, this.showHistory, this.acceptorMenu, this.users, this.onApproverChanged, this.onAdvance, this.onReturn, this.historyOpen, this.editing, this.editText, this.editDescription, composer, changed)
    }
}
