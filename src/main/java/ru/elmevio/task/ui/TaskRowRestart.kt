/*
 * Turns one task row's arguments into a (Composer, Int) -> Unit restart function. The explicit
 * constructor takes the values in TaskRow's parameter order and stores each in a public @JvmField
 * field. invoke reads them back and passes them, with the call's composer and force, to
 * ElmevioTaskAppBodies.taskRowRestart. The fields are read-only, so a changed task, state,
 * permission or callback needs a new instance.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.Task
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class TaskRowRestart : (Composer, Int) -> Unit {
    /**
     * Fields are declared in a different order from the constructor. Only the constructor and
     * invoke orders have to agree with the row body's parameters.
     */
    @JvmField val task: Task
    @JvmField val state: ElmevioTaskUiState
    @JvmField val onEdit: (Task, String, String) -> Unit
    @JvmField val canAccept: Boolean
    @JvmField val canReturn: Boolean
    @JvmField val onSuspend: (Task) -> Unit
    /**
     * Non-null in this holder, so every row built through it carries model actions.
     */
    @JvmField val actions: TaskModelUiActions
    @JvmField val timeDisplay: String
    @JvmField val isOverdue: Boolean
    @JvmField val onReminderClick: () -> Unit
    /**
     * changed, changed1 and defaults are Compose flag masks. They are fixed at construction and
     * passed through by invoke without being recomputed.
     */
    @JvmField val changed: Int
    @JvmField val changed1: Int
    /**
     * Permissions are computed before the holder is built. invoke passes the stored object and
     * does not ask for them again.
     */
    @JvmField val permissions: TaskPermissions
    @JvmField val defaults: Int
    @JvmField val isCheckboxEnabled: Boolean
    @JvmField val isReviewPending: Boolean
    @JvmField val isCompletionAllowed: Boolean
    @JvmField val onOpen: (Task) -> Unit
    @JvmField val onAdvance: (Task) -> Unit
    @JvmField val onReturn: (Task) -> Unit
    @JvmField val onApproverChanged: (Task, String) -> Unit

    /**
     * Booleans appear in three groups (isCheckboxEnabled to isCompletionAllowed, canAccept and
     * canReturn, then isOverdue). (Task) -> Unit callbacks also recur, so positional mistakes here
     * are invisible to the compiler.
     */
    constructor(task: Task, state: ElmevioTaskUiState, permissions: TaskPermissions, isCheckboxEnabled: Boolean, isReviewPending: Boolean, isCompletionAllowed: Boolean, onOpen: (Task) -> Unit, onAdvance: (Task) -> Unit, onReturn: (Task) -> Unit, onApproverChanged: (Task, String) -> Unit, onEdit: (Task, String, String) -> Unit, canAccept: Boolean, canReturn: Boolean, onSuspend: (Task) -> Unit, actions: TaskModelUiActions, timeDisplay: String, isOverdue: Boolean, onReminderClick: () -> Unit, changed: Int, changed1: Int, defaults: Int) {
        // Every val without an initializer must be assigned exactly once in this constructor, or
        // the class does not compile. Removing a field means editing the declaration, this block
        // and invoke together.
        this.task = task
        this.state = state
        this.permissions = permissions
        this.isCheckboxEnabled = isCheckboxEnabled
        this.isReviewPending = isReviewPending
        this.isCompletionAllowed = isCompletionAllowed
        this.onOpen = onOpen
        this.onAdvance = onAdvance
        this.onReturn = onReturn
        this.onApproverChanged = onApproverChanged
        this.onEdit = onEdit
        this.canAccept = canAccept
        this.canReturn = canReturn
        this.onSuspend = onSuspend
        this.actions = actions
        this.timeDisplay = timeDisplay
        this.isOverdue = isOverdue
        this.onReminderClick = onReminderClick
        this.changed = changed
        this.changed1 = changed1
        this.defaults = defaults
    }

    /**
     * All 21 fields are forwarded, ending with the Ints changed, changed1 and defaults, followed by
     * the call-time composer and force.
     */
    override fun invoke(composer: Composer, force: Int) {
        // force is the only value that changes between calls. Everything else is the state
        // captured at construction, so a stale holder redraws the old row.
        return ElmevioTaskAppBodies.taskRowRestart(this.task, this.state, this.permissions, this.isCheckboxEnabled, this.isReviewPending, this.isCompletionAllowed, this.onOpen, this.onAdvance, this.onReturn, this.onApproverChanged, this.onEdit, this.canAccept, this.canReturn, this.onSuspend, this.actions, this.timeDisplay, this.isOverdue, this.onReminderClick, this.changed, this.changed1, this.defaults, composer, force)
    }
}
