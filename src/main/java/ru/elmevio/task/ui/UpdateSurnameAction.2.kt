package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Passes the surname through unchanged; no trimming or validation happens here.
 */
internal class UpdateSurnameAction(private val viewModel: ElmevioTaskViewModel) : (String) -> Unit {
    override fun invoke(surname: String) = viewModel.updateSurname(surname)
}
