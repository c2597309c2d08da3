/*
 * Branch order matters. TimeoutCancellationException is itself a CancellationException, so it must
 * come first to yield TIMEOUT. A NotificationSyncUnavailable carries its own result.
 */
package ru.elmevio.task.notifications

import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import java.util.concurrent.CancellationException

// Maps a failed sync to the result recorded in the diagnostics trace.
internal fun traceResult(error: Throwable): NotificationTraceResult = when (error) {
    is NotificationSyncUnavailable -> error.result
    is TimeoutCancellationException -> NotificationTraceResult.TIMEOUT
    is CancellationException -> NotificationTraceResult.CANCELLED
    is NotificationRpcFailure -> statusResult(error.status)
    is RestException -> statusResult(error.statusCode)
    is HttpRequestException, is IOException -> NotificationTraceResult.NETWORK
    else -> NotificationTraceResult.OTHER
}

/**
 * 401 and 403 are tested before the 4xx range, so 403 gives AUTH, 404 HTTP_4XX, 503 HTTP_5XX and
 * 302 OTHER.
 */
private fun statusResult(status: Int) = when (status) {
    401, 403 -> NotificationTraceResult.AUTH
    in 400..499 -> NotificationTraceResult.HTTP_4XX
    in 500..599 -> NotificationTraceResult.HTTP_5XX
    else -> NotificationTraceResult.OTHER
}
