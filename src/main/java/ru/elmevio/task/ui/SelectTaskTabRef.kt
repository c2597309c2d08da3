/*
 * Adapts viewModel.selectTaskTab to a (TaskTab) -> Unit, so a tab row can report the chosen tab
 * through a plain function value.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * The selected tab value reaches the view model unchanged, with no validation.
 */
private class SelectTaskTabRef(private val viewModel: ElmevioTaskViewModel): (TaskTab) -> Unit {
    override fun invoke(tab: TaskTab) =
        viewModel.selectTaskTab(tab)
}
