/*
 * Turns a key function over help entries into one over list indices, so keys come from entries.
 */
package ru.elmevio.task.ui

class HelpItemsKey(
    private val key: (HelpSectionContent) -> Any,
    private val items: List<HelpSectionContent>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(
            items[
                index
            ]
        )
    }
}
