/*
 * Lambda that ignores its argument and returns null for any input.
 */
package ru.elmevio.task.ui

private val NullItemsDefault: (Any?) -> Nothing? = { null }
