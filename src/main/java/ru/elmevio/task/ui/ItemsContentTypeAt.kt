/*
 * Turns an item-based contentType lambda into an index-based one through items[index]; an
 * out-of-range index throws.
 */
package ru.elmevio.task.ui

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
