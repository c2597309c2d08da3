package ru.elmevio.task.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs a composable body for a compiled restart holder (a Function2<Composer, Int, Unit>): the
 * compiled form of a composable lambda takes exactly that composer and change mask.
 */
@Suppress("UNCHECKED_CAST")
internal fun composeFromHolder(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit).invoke(composer, changed)
}
