/*
 * Click callback that sends the task id of an acceptance-request item to onTaskClicked; any other
 * item type makes the cast throw.
 */
package ru.elmevio.task.ui

private class AcceptanceRequestClick(
    private val onTaskClicked: (String) -> Unit,
    private val item: ActiveListItem,
) : () -> Unit {
    override fun invoke() {
        onTaskClicked((item as ActiveListItem.AcceptanceRequest).task.id)
    }
}
