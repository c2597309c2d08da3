/*
 * Callable object usable as a (CompanySettingsSection) -> Unit; hands the chosen section to
 * toggleCompanySettingsSection without checking or changing it.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.CompanySettingsSection
import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

internal class ToggleCompanySettingsSectionAction(
    private val viewModel: ElmevioTaskViewModel,
) : (CompanySettingsSection) -> Unit {
    override fun invoke(section: CompanySettingsSection) {
        viewModel.toggleCompanySettingsSection(section)
    }
}
