/*
 * Decodes the build-time JSON config once, then lazily builds two clients from the same URL and
 * key: a full one with Auth, Postgrest and Realtime, and a Postgrest-only one. Kotlin's lazy
 * guards each initializer, so concurrent first reads still build a single instance.
 */
package ru.elmevio.task.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.elmevio.task.BuildConfig

/** The app's Supabase clients, built from BuildConfig.supabaseAndroidPublicConfig. */
object SupabaseClientProvider {
    @Serializable
    private data class PublicConfig(val url: String = "", val anonKey: String = "")

    /**
     * Any decode failure yields the default PublicConfig instead of throwing; ignoreUnknownKeys
     * lets the JSON carry extra fields.
     */
    private val config: PublicConfig by lazy {
        runCatching {
            Json { ignoreUnknownKeys = true }.decodeFromString<PublicConfig>(BuildConfig.supabaseAndroidPublicConfig)
        }.getOrDefault(PublicConfig())
    }

    fun isConfigured(): Boolean = config.url.isNotBlank() && config.anonKey.isNotBlank()

    /** The signed-in user's client: Auth (PKCE, links on the app's auth host), Postgrest and Realtime. */
    val client: SupabaseClient by lazy {
        createSupabaseClient(config.url, config.anonKey) {
            install(Auth) {
                // With PKCE, e-mail links return a code, and SupabaseAuthRepository.handleDeepLink
                // exchanges it for a session.
                flowType = FlowType.PKCE
                scheme = "https"
                host = "auth.tasks.example"
            }
            install(Postgrest)
            install(Realtime)
        }
    }

    /** A client without a user session, for calls made before sign-in (invitation preview). */
    val publicClient: SupabaseClient by lazy {
        // No Auth plugin is installed, so no user session is attached to its requests.
        createSupabaseClient(config.url, config.anonKey) {
            install(Postgrest)
        }
    }
}
