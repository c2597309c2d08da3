/*
 * Click callback that passes the profile's uid to onUserClick.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.UserProfile

private class UserClick(
    private val onUserClick: (String) -> Unit,
    private val user: UserProfile,
) : () -> Unit {
    override fun invoke() {
        onUserClick(user.uid)
    }
}
