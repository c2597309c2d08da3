/*
 * Click callback that toggles one section's collapsed state: it hands the current name list and
 * the section's name to toggleTaskSection and stores the list it returns.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState

private class CollapseSectionClick(
    private val item: ActiveListItem,
    private val collapsedSections: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        collapsedSections.value = toggleTaskSection(collapsedSections.value, (item as ActiveListItem.Section).section.name)
    }
}
