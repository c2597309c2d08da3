/*
 * Maps a list index to the key computed for the profile stored at that position.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.UserProfile

private class ItemKey(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
