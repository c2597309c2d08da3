/*
 * Outcome of fetching a saved password: a found credential, or unavailable, cancelled or failed
 * with no data.
 */
package ru.elmevio.task.ui

internal sealed interface SavedPasswordRetrievalResult {
    data class Found(val credential: SavedPasswordCredential) : SavedPasswordRetrievalResult
    data object Unavailable : SavedPasswordRetrievalResult
    data object Cancelled : SavedPasswordRetrievalResult
    data object Failed : SavedPasswordRetrievalResult
}
