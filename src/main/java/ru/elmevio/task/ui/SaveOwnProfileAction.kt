/*
 * Callable object usable as a () -> Unit; forwards each call to saveOwnProfile.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class SaveOwnProfileAction(
    private val viewModel: ElmevioTaskViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveOwnProfile()
    }
}
