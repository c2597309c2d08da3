/*
 * Key lambda that maps an ActiveListItem to its stableKey string.
 */
package ru.elmevio.task.ui

private val StableKeyFunction: (ActiveListItem) -> String = { item -> item.stableKey() }
