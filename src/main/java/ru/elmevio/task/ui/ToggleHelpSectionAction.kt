/*
 * Wraps the view model's help-section toggle as a function value that UI code calls with a
 * section.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.HelpSection
import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class ToggleHelpSectionAction(private val viewModel: ElmevioTaskViewModel) : (HelpSection) -> Unit {
    override fun invoke(section: HelpSection) = viewModel.toggleHelpSection(section)
}
