/*
 * Wraps onTaskAdvance so the list keeps its scroll position. It saves the first visible index and
 * offset first, then restores them after the advance.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListState

private class ScrollKeepingAdvanceAlt(
    private val listState: LazyListState,
    private val onTaskAdvance: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val firstVisibleItemIndex = listState.firstVisibleItemIndex
        val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
        onTaskAdvance(id)
        listState.requestScrollToItem(firstVisibleItemIndex, firstVisibleItemScrollOffset)
    }
}
