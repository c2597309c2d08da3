/*
 * Wraps a snackbar's data as a no-argument callback that performs the snackbar's action when
 * invoked.
 */
package ru.elmevio.task.ui

import androidx.compose.material3.SnackbarData

private class SupabaseTeamAppSnackbarAction(
  private val snackbarData: SnackbarData,
) : Function0<Unit> {
  override fun invoke() {
    snackbarData.performAction()
  }
}
