/*
 * Adapts updateCompanyName on the view model to a (String) -> Unit callback, one forwarded call
 * per invoke.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The company name goes through untrimmed; an empty name is not filtered here.
 */
private class UpdateCompanyNameInSettingsRef(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(name: String) =
        viewModel.updateCompanyName(name)
}
