/*
 * Maps a list index to the content type of that item; bad indexes throw.
 */
package ru.elmevio.task.ui

class SupabaseTeamHomeScreenItemsContentType (
	private val contentType: Function1<Any?, Any?>,
	private val items: List<*>
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
