/*
 * Maps a list index to the content type computed for the profile at that position, so an
 * index-based list can reuse a per-profile lookup.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.UserProfile

private class ItemContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
