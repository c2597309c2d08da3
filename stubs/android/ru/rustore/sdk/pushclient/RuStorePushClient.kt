// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. No RuStore service or push server runs here: push is reported available
// with a token of the stand-in's own, and a message comes only when the host delivers one to the app's service.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import java.util.UUID
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.common.logger.Logger
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    private var application: Application? = null

    fun init(application: Application, projectId: String, logger: Logger? = null) {
        this.application = application
        logger?.info("RuStore push client for project $projectId: no RuStore service here")
    }

    /** Push is reported available once init was called. */
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> =
        if (application == null) Task.failed(RuStorePushClientException("RuStorePushClient.init was not called"))
        else Task.succeeded(FeatureAvailabilityResult.Available)

    /** The stand-in's own token, made once and kept in the app's storage for its installation. */
    fun getToken(): Task<String> {
        val prefs = application?.getSharedPreferences("rustore_push_stand_in", Context.MODE_PRIVATE)
            ?: return Task.failed(RuStorePushClientException("RuStorePushClient.init was not called"))
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        return Task.succeeded(token)
    }
}
