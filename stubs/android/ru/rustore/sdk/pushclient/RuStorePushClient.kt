// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. There is no RuStore service on this machine, so push is reported
// unavailable and the app falls back to its "local" transport.
package ru.rustore.sdk.pushclient

import android.app.Application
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

    /** No RuStore app is installed on this machine, so push is unavailable. */
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> =
        if (application == null) Task.failed(RuStorePushClientException("RuStorePushClient.init was not called"))
        else Task.succeeded(FeatureAvailabilityResult.Unavailable(RuStorePushClientException("RuStore is not installed")))

    fun getToken(): Task<String> = Task.failed(RuStorePushClientException("RuStore is not installed"))
}
