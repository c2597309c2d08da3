/*
 * Keeps the values a task card's row of action controls was built with. When invoked with a
 * RowScope, a font size, a composer and a changed mask, it passes them on to
 * ElmevioTaskAppBodies.taskCardActions. The stored values are fixed JVM fields. Only acceptorMenu
 * is a shared mutable holder, so the menu's open state is the same object the creator of this
 * holder sees.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.TextUnit
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a row content lambda and forwards them to its body in ElmevioTaskAppBodies.
class TaskCardActionsContent : (RowScope, TextUnit, Composer, Int) -> Unit {
    /**
     * acceptorName, advanceLabel and returnLabel are all Strings, so only constructor position keeps
     * them apart.
     */
    @JvmField val acceptorName: String
    @JvmField val state: ElmevioTaskUiState
    /**
     * Held by reference, so a value written to it is visible to whoever built this holder too.
     */
    @JvmField val acceptorMenu: MutableState<Boolean>
    /**
     * Takes two strings, the second nullable; how they are used is up to taskCardActions.
     */
    @JvmField val onApproverChanged: (String, String?) -> Unit
    @JvmField val onAdvance: (String) -> Unit
    @JvmField val task: Task
    @JvmField val busy: Boolean
    @JvmField val advanceLabel: String
    @JvmField val onReturn: (String) -> Unit
    @JvmField val returnLabel: String
    @JvmField val permissions: TaskPermissions
    @JvmField val users: List<UserProfile>

    /**
     * Parameter order differs from field declaration order; taskCardActions is called in the
     * constructor's order, so the call must follow this list, not the field list.
     */
    constructor(acceptorName: String, state: ElmevioTaskUiState, onAdvance: (String) -> Unit, task: Task, busy: Boolean, advanceLabel: String, onReturn: (String) -> Unit, returnLabel: String, permissions: TaskPermissions, users: List<UserProfile>, acceptorMenu: MutableState<Boolean>, onApproverChanged: (String, String?) -> Unit) {
        this.acceptorName = acceptorName
        this.state = state
        this.onAdvance = onAdvance
        this.task = task
        this.busy = busy
        this.advanceLabel = advanceLabel
        this.onReturn = onReturn
        this.returnLabel = returnLabel
        this.permissions = permissions
        this.users = users
        this.acceptorMenu = acceptorMenu
        this.onApproverChanged = onApproverChanged
    }

    /**
     * This is called with four arguments: the RowScope receiver, a TextUnit, the Composer and an
     * Int. TextUnit is a value class, so it arrives boxed and is unboxed on the way in.
     */
    override fun invoke(row: RowScope, fontSize: TextUnit, composer: Composer, changed: Int) {
        // row and fontSize arrive per call and follow the twelve stored values, before composer
        // and changed.
        return ElmevioTaskAppBodies.taskCardActions(this.acceptorName, this.state, this.onAdvance, this.task, this.busy, this.advanceLabel, this.onReturn, this.returnLabel, this.permissions, this.users, this.acceptorMenu, this.onApproverChanged, row, fontSize, composer, changed)
    }
}
