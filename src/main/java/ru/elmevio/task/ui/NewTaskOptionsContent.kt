/*
 * Captures thirteen values for the new-task options and, when invoked with a composer and an Int,
 * calls ElmevioTaskAppBodies.newTaskOptions with them in constructor order. rolesOpen and
 * childOpen are MutableState holders, so they are the only captured values that can change between
 * calls. Whatever the body or any other holder writes into them is read again on the next
 * invocation.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile

// Holds the captured values of a composable lambda and forwards them to its body in ElmevioTaskAppBodies.
class NewTaskOptionsContent : (Composer, Int) -> Unit {
    @JvmField val actions: TaskModelUiActions
    @JvmField val priority: TaskPriority
    @JvmField val onAssigneeChanged: (String) -> Unit
    /**
     * rolesOpen and childOpen are both MutableState<Boolean>. Exchanging them at construction
     * compiles, and the body would then read and write the other flag.
     */
    @JvmField val rolesOpen: MutableState<Boolean>
    @JvmField val childOpen: MutableState<Boolean>
    /**
     * enabled, isPrivate and ownScreen are adjacent Booleans, so their order must follow the
     * parameters of newTaskOptions.
     */
    @JvmField val enabled: Boolean
    @JvmField val isPrivate: Boolean
    @JvmField val ownScreen: Boolean
    @JvmField val onPriorityChanged: (TaskPriority) -> Unit
    @JvmField val onPrivacyChanged: (Boolean) -> Unit
    @JvmField val canCreate: Boolean
    @JvmField val users: List<UserProfile>
    /**
     * Must be non-null, like users, which is passed on as the same list reference.
     */
    @JvmField val selectedUser: UserProfile

    /**
     * canCreate comes after the two callbacks, not with the other Booleans. The two MutableState
     * holders are stored as references, so writes through them reach every other holder.
     */
    constructor(actions: TaskModelUiActions, priority: TaskPriority, enabled: Boolean, isPrivate: Boolean, ownScreen: Boolean, onPriorityChanged: (TaskPriority) -> Unit, onPrivacyChanged: (Boolean) -> Unit, canCreate: Boolean, users: List<UserProfile>, selectedUser: UserProfile, onAssigneeChanged: (String) -> Unit, rolesOpen: MutableState<Boolean>, childOpen: MutableState<Boolean>) {
        this.actions = actions
        this.priority = priority
        this.enabled = enabled
        this.isPrivate = isPrivate
        this.ownScreen = ownScreen
        this.onPriorityChanged = onPriorityChanged
        this.onPrivacyChanged = onPrivacyChanged
        this.canCreate = canCreate
        this.users = users
        this.selectedUser = selectedUser
        this.onAssigneeChanged = onAssigneeChanged
        this.rolesOpen = rolesOpen
        this.childOpen = childOpen
    }

    /**
     * Unlike its neighbours, this class captures no trailing Int values; only the call-time
     * Composer and Int follow the 13 fields.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return ElmevioTaskAppBodies.newTaskOptions(this.actions, this.priority, this.enabled, this.isPrivate, this.ownScreen, this.onPriorityChanged, this.onPrivacyChanged, this.canCreate, this.users, this.selectedUser, this.onAssigneeChanged, this.rolesOpen, this.childOpen, composer, changed)
    }
}
