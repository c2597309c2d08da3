/*
 * Tracks a pending task number taken from incoming links, persisting it in shared preferences so
 * it outlives the view model until consumed.
 */
package ru.elmevio.task.ui

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.elmevio.task.model.TaskLinkPolicy

class TaskLinkViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("pending_task_link", Context.MODE_PRIVATE)
    /**
     * A missing or non-positive stored value means no link is pending.
     */
    private val _pending = MutableStateFlow(preferences.getLong("number", 0L).takeIf { it > 0 })
    val pending: StateFlow<Long?> = _pending.asStateFlow()

    fun isTaskIntent(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        return intent.action == Intent.ACTION_VIEW &&
            uri.scheme == "https" && uri.host == "app.taskboard.example" &&
            uri.path?.startsWith("/tasks/") == true
    }

    /**
     * An unparsable link clears both the stored and the published number.
     */
    fun capture(intent: Intent) {
        val parsed = TaskLinkPolicy.parseNumber(intent.dataString.orEmpty())
        if (parsed == null) preferences.edit().remove("number").apply()
        else preferences.edit().putLong("number", parsed).apply()
        _pending.value = parsed
    }

    /**
     * The number is cleared only if it still matches, so consuming an older number does not drop a
     * newer captured link.
     */
    fun consume(number: Long) {
        if (_pending.value != number) return
        preferences.edit().remove("number").apply()
        _pending.value = null
    }
}
