/*
 * Shows text in a snackbar and suspends until it is dismissed; the result is dropped.
 */
package ru.elmevio.task.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, text: String) {
    snackbarHostState.showSnackbar(text)
}
