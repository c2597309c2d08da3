/*
 * Maps stored priority strings to enum values; a null or unknown string falls back to NORMAL.
 */
package ru.elmevio.task.model

enum class TaskPriority(val value: String) {
  URGENT("urgent"), NORMAL("normal"), SOMEDAY("someday");
  companion object { fun fromValue(value: String?): TaskPriority = entries.firstOrNull { it.value == value } ?: NORMAL }
}
