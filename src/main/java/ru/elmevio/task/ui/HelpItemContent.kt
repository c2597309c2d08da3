/*
 * Builds the per-index composable for a lazy help list: it fetches the entry at that index,
 * resolves its title, compares its section with uiState.expandedHelpSection, and renders an
 * AccordionSection whose click reports that section; an index outside items throws.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.elmevio.task.viewmodel.HelpSection
import ru.elmevio.task.viewmodel.ElmevioTaskUiState

/** Item content for the help list: one accordion section per entry, expanded when it is the current one. */
fun helpItemContent(
    items: List<HelpSectionContent>,
    uiState: ElmevioTaskUiState,
    onSectionClicked: (HelpSection) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val content = items[
        index
    ]
    val sectionTitle = stringResource(
        content.titleResource
    )
    val isExpanded = uiState.expandedHelpSection ==
        content.section
    AccordionSection(
        sectionTitle,
        isExpanded,
        {
            // Reports the section, not the index, so the expanded state changes only when the
            // caller updates uiState.
            onSectionClicked(
                content.section
            )
        }
    ) {
        Text(
            text = stringResource(
                content.textResource
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
