package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The company name goes through untrimmed; an empty name is not filtered here.
 */
private class UpdateCompanyNameRef44(private val viewModel: ElmevioTaskViewModel): (String) -> Unit {
    override fun invoke(name: String) =
        viewModel::updateCompanyName.invoke(name)
}
