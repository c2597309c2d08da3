/*
 * Suspends until the sheet is hidden, then calls close.
 */
package ru.elmevio.task.notifications

import androidx.compose.material3.SheetState

internal suspend fun hideSheetAndClose(sheet: SheetState, close: () -> Unit) {
    sheet.hide()
    close()
}
