/*
 * Callable object usable as a (String) -> Unit; passes the raw value to updatePhone, no trimming
 * here.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class UpdatePhoneAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updatePhone(value)
    }
}
