/*
 * Keeps nineteen values for the new-task composer and passes them to
 * ElmevioTaskAppBodies.newTaskComposerRestart, followed by the composer and force Int supplied at
 * call time. It adds no logic and has no state it can change itself. Every field is fixed at
 * construction, so edited text or a new priority reaches the body only through a newly built
 * instance. The fields are declared in a different order from the constructor, and invoke follows
 * the constructor order.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class NewTaskComposerRestart : (Composer, Int) -> Unit {
    @JvmField val text: String
    @JvmField val priority: TaskPriority
    @JvmField val onCreate: () -> Unit
    @JvmField val onExpand: () -> Unit
    /**
     * actions is passed through as a reference. None of its members are touched here.
     */
    @JvmField val actions: TaskModelUiActions
    @JvmField val users: List<UserProfile>
    /**
     * selectedUser is non-null, so a caller must supply a profile even before any choice is made.
     */
    @JvmField val selectedUser: UserProfile
    /**
     * onAssigneeChanged and onTextChanged share the (String) -> Unit type. Swapping them at
     * construction compiles and sends typed text to the assignee handler.
     */
    @JvmField val onAssigneeChanged: (String) -> Unit
    /**
     * These three Ints are captured once, unlike the force value that comes with each invoke.
     */
    @JvmField val changed: Int
    @JvmField val changed1: Int
    @JvmField val defaults: Int
    @JvmField val enabled: Boolean
    @JvmField val isPrivate: Boolean
    @JvmField val canCreate: Boolean
    @JvmField val ownScreen: Boolean
    @JvmField val expanded: Boolean
    @JvmField val onTextChanged: (String) -> Unit
    @JvmField val onPriorityChanged: (TaskPriority) -> Unit
    @JvmField val onPrivacyChanged: (Boolean) -> Unit

    /**
     * enabled through expanded are five adjacent Booleans. Type checks cannot catch a swap among them,
     * so their order must match the parameter order of the body in ElmevioTaskAppBodies.
     */
    constructor(text: String, priority: TaskPriority, enabled: Boolean, isPrivate: Boolean, canCreate: Boolean, ownScreen: Boolean, expanded: Boolean, onTextChanged: (String) -> Unit, onPriorityChanged: (TaskPriority) -> Unit, onPrivacyChanged: (Boolean) -> Unit, onCreate: () -> Unit, onExpand: () -> Unit, actions: TaskModelUiActions, users: List<UserProfile>, selectedUser: UserProfile, onAssigneeChanged: (String) -> Unit, changed: Int, changed1: Int, defaults: Int) {
        this.text = text
        this.priority = priority
        this.enabled = enabled
        this.isPrivate = isPrivate
        this.canCreate = canCreate
        this.ownScreen = ownScreen
        this.expanded = expanded
        this.onTextChanged = onTextChanged
        this.onPriorityChanged = onPriorityChanged
        this.onPrivacyChanged = onPrivacyChanged
        this.onCreate = onCreate
        this.onExpand = onExpand
        this.actions = actions
        this.users = users
        this.selectedUser = selectedUser
        this.onAssigneeChanged = onAssigneeChanged
        this.changed = changed
        this.changed1 = changed1
        this.defaults = defaults
    }

    /**
     * 19 captured values come first, ending with the three Ints changed, changed1 and defaults, then
     * the call-time composer and force.
     */
    override fun invoke(composer: Composer, force: Int) {
        return ElmevioTaskAppBodies.newTaskComposerRestart(this.text, this.priority, this.enabled, this.isPrivate, this.canCreate, this.ownScreen, this.expanded, this.onTextChanged, this.onPriorityChanged, this.onPrivacyChanged, this.onCreate, this.onExpand, this.actions, this.users, this.selectedUser, this.onAssigneeChanged, this.changed, this.changed1, this.defaults, composer, force)
    }
}
