/*
 * Pairs a help section with integer resource ids for its title and text.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.HelpSection

data class HelpSectionContent(
    val section: HelpSection,
    val titleResource: Int,
    val textResource: Int,
)
