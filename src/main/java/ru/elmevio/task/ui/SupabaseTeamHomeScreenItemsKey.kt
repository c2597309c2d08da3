/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package ru.elmevio.task.ui

class SupabaseTeamHomeScreenItemsKey (
	private val key: Function1<Any?, Any?>,
	private val items: List<*>
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
