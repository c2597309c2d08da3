/*
 * Chooses a push transport, fetches its token, and hands tokens and incoming messages to
 * NotificationRuntime only when their provider matches the runtime's current selection. refresh
 * lets one token request run at a time: it claims the refreshing flag first, and every success,
 * failure, fallback or exception path clears it, including inside async callbacks. Because token
 * and message re-check the selection through PushTransportPolicy.accepts, a late callback from a
 * transport that is no longer selected is dropped.
 */
package ru.elmevio.task.notifications

import android.app.Application
import android.content.Context
import android.os.UserManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient

object PushBridge {
    private var rustoreInitialized = false
    private val refreshing = AtomicBoolean(false)

    fun refresh(context: Context) {
        // Does nothing until the user has unlocked the device since boot; a later call can retry.
        if (!context.getSystemService(UserManager::class.java).isUserUnlocked) return
        val runtime = NotificationRuntime.get(context)
        // A concurrent refresh returns here while one is in flight, so every exit path below must
        // clear the flag or all later refreshes stop here.
        if (!refreshing.compareAndSet(false, true)) return
        try {
            val selected = PushTransportPolicy.candidate(
                "rustore",
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS
            )
            // The selection is stored before any token arrives, so token() accepts only this
            // provider's address.
            runtime.selectTransport(selected)
            when (selected) {
                "fcm" -> FirebaseMessaging.getInstance().token
                    .addOnSuccessListener {
                        // The finally block clears the flag even if forwarding the token throws.
                        try {
                            token(context, "fcm", it)
                        } finally {
                            refreshing.set(false)
                        }
                    }
                    .addOnFailureListener { refreshing.set(false) }
                "rustore" -> {
                    // The RuStore client is initialized at most once per process, on its first
                    // selection.
                    if (!rustoreInitialized) {
                        RuStorePushClient.init(
                            context.applicationContext as Application,
                            projectId = "YOUR_RUSTORE_PROJECT_ID",
                            logger = SilentPushLogger
                        )
                        rustoreInitialized = true
                    }
                    RuStorePushClient.checkPushAvailability()
                        .addOnSuccessListener { availability ->
                            if (availability is FeatureAvailabilityResult.Available) {
                                RuStorePushClient.getToken()
                                    .addOnSuccessListener {
                                        try {
                                            token(context, "rustore", it)
                                        } finally {
                                            refreshing.set(false)
                                        }
                                    }
                                    .addOnFailureListener { refreshing.set(false) }
                            } else {
                                // If RuStore push is unavailable on the device, the runtime falls
                                // back to local, and accepts then rejects any later RuStore token
                                // or message.
                                runtime.selectTransport("local")
                                refreshing.set(false)
                            }
                        }
                        .addOnFailureListener { refreshing.set(false) }
                }
                else -> refreshing.set(false)
            }
        } catch (e: Exception) {
            // Synchronous failures, such as from init or the Play services check, clear the flag
            // here; asynchronous ones are cleared by the failure listeners.
            refreshing.set(false)
        }
    }

    fun token(context: Context, provider: String, token: String) {
        // enabled is fixed to true, so acceptance depends only on the provider matching the
        // selection and being fcm or rustore.
        if (PushTransportPolicy.accepts(
                NotificationRuntime.get(context).selectedTransport(),
                provider,
                enabled = true
            )
        ) NotificationRuntime.get(context).providerAddress(provider, token)
    }

    fun message(context: Context, provider: String, data: Map<String, String>) {
        // Diagnostics failures are ignored; the message is still handed on.
        runCatching {
            // The trace id is "binding:generation:occurrence" only when all three parse; for
            // example, occurrence "-1" leaves two items and gives null. A malformed UUID throws,
            // so runCatching skips the event.
            NotificationDiagnostics.get(context).event(
                NotificationTraceStage.SDK_CALLBACK,
                listOfNotNull(
                    data["binding"]?.let(UUID::fromString)?.toString(),
                    data["generation"]?.let(UUID::fromString)?.toString(),
                    data["occurrence"]?.toLongOrNull()?.takeIf { it >= 0 }
                ).takeIf { it.size == 3 }?.joinToString(":")
            )
        }
        // This uses the same gate as token(), so messages from an unselected provider are not
        // passed to the runtime.
        if (PushTransportPolicy.accepts(
                NotificationRuntime.get(context).selectedTransport(),
                provider,
                enabled = true
            )
        ) NotificationRuntime.get(context).providerMessage(data)
    }
}
