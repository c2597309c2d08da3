package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Passes the raw string on; no trimming or validation happens here.
 * Passes the surname through unchanged; no trimming or validation happens here.
 */
internal class UpdateSurnameAction(
    private val viewModel: ElmevioTaskViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateSurname(value)
    }
}
