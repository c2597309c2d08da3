/*
 * Sends Realtime diagnostics to the Android system log under one tag, and every level except debug
 * writes at warning priority.
 */
package ru.elmevio.task.team

import android.util.Log

/** Диагностика Realtime через системный лог. */
object RealtimeTelemetry {
    const val TAG = "ElmevioRealtime"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        // Appends only the exception's class name, not its message or stack trace.
        val suffix = throwable?.let { " exception=${it::class.simpleName}" } ?: ""
        Log.w(TAG, message + suffix)
    }

    fun error(message: String) {
        Log.w(TAG, message)
    }

    fun failure(message: String, throwable: Throwable) {
        warning(message, throwable)
    }
}
