/*
 * Turns a content-type function over help entries into one over list indices.
 */
package ru.elmevio.task.ui

class HelpItemsContentType(
    private val contentType: (HelpSectionContent) -> Any?,
    private val items: List<HelpSectionContent>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // The index must lie within items, or this throws.
        return contentType.invoke(
            items[
                index
            ]
        )
    }
}
