/*
 * Wraps an ElmevioTaskViewModel as a plain (String) -> Unit that forwards each user id to
 * switchTaskUser.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The user id goes through unchecked, so blank ids reach the view model too.
 */
private class SwitchTaskUserRef(private val viewModel: ElmevioTaskViewModel): (
        String,
) -> Unit {
    override fun invoke(userId: String) =
        viewModel.switchTaskUser(userId)
}
