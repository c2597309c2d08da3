/*
 * Kinds a copyable token can have: email, phone or number.
 */
package ru.elmevio.task.ui

enum class CopyableTokenType {
    EMAIL,
    PHONE,
    NUMBER
}
