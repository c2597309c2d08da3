package ru.elmevio.task.ui

// Default content type for list items: none.
object SupabaseTeamHomeScreenNullContentType : Function1<Any?, Any?> {
	/**
	 * Ignores the item, so every item gets the same null content type.
	 */
	override fun invoke(item: Any?): Any? {
		return null
	}
}
