/*
 * Wraps onTaskAdvance so the list keeps its scroll position. It reads the first visible index and
 * pixel offset before the advance, then requests a scroll back to them.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListState

private class ScrollKeepingAdvance(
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
