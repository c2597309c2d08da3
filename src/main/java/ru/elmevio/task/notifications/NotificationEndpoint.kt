/*
 * Sends one JSON POST over HttpURLConnection with the caller's bearer token. Any status outside
 * 200..299 becomes a NotificationRpcFailure that traceResult can classify.
 */
package ru.elmevio.task.notifications

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Edge Function that revokes a device installation of the signed-in user, so the server stops
 * pushing to it. Blocking; callers run it on Dispatchers.IO. A non-2xx answer throws.
 */
internal object NotificationEndpoint {
    fun revoke(accessToken: String, functionsBase: String, installationId: String) {
        // trimEnd lets a base with or without a trailing slash produce the same single-slash path.
        val connection = URL("${functionsBase.trimEnd('/')}/revoke-notification-installation").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(buildJsonObject { put("installation_id", installationId) }.toString().toByteArray())
            }
            // Reading responseCode sends the request and waits for the answer; a timeout or
            // connection error throws an IOException instead.
            val status = connection.responseCode
            // E.g. 404 becomes code http_404 with status 404, which statusResult maps to HTTP_4XX.
            if (status !in 200..299) throw NotificationRpcFailure("http_$status", status)
        } finally {
            connection.disconnect()
        }
    }
}
