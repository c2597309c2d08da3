/*
 * Click callback that sends the task id of an authorization-request item to onTaskClicked; any
 * other item type makes the cast throw.
 */
package ru.elmevio.task.ui

private class AuthorizationRequestClick(
    private val onTaskClicked: (String) -> Unit,
    private val item: ActiveListItem,
) : () -> Unit {
    override fun invoke() {
        onTaskClicked((item as ActiveListItem.AuthorizationRequest).task.id)
    }
}
