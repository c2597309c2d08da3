/*
 * Layout callback that stores each item's y position in root coordinates under its stableKey. A
 * later layout overwrites the earlier entry, so the map holds the latest position per key.
 */
package ru.elmevio.task.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

private class RenderedPositionRecorder(
    private val renderedPositions: MutableMap<String, Float>,
    private val item: ActiveListItem,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        renderedPositions[item.stableKey()] = coordinates.positionInRoot().y
    }
}
