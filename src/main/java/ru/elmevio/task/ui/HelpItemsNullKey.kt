package ru.elmevio.task.ui

/** Returns null for every help item. */
object HelpItemsNullKey : Function1<Any?, Nothing?> {

    /**
     * The argument is ignored, and the result is null for every input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
