/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.elmevio.task.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
