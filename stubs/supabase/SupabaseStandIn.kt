// Local stand-in for the Supabase backend, written from the app's callers: one ktor server on
// 127.0.0.1 that answers GoTrue (/auth/v1), PostgREST (/rest/v1), Realtime (/realtime/v1/websocket)
// and the functions endpoint (/functions/v1) the way supabase-kt and the app expect, on in-memory data.
package stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.net.URLClassLoader
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** An e-mail the stand-in "sent": written to its log so a person (or a test) can open the link. */
data class Mail(val to: String, val kind: String, val link: String)

class SupabaseStandIn {
    val store = Store()
    /** Sign-up asks for e-mail confirmation (GoTrue's "confirm email"); off by default. */
    @Volatile var confirmEmail: Boolean = System.getProperty("supabase.confirmEmail") == "true"
    /** Lifetime of the access tokens it issues, in seconds. */
    @Volatile var accessTokenSeconds: Long = 3600
    val mails = mutableListOf<Mail>()
    internal val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    internal val realtime = Realtime(this)
    private var server: EmbeddedServer<*, *>? = null
    var port: Int = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"

    /** Starts on 127.0.0.1 and the given port (0: a free one); returns the base URL. */
    fun start(port: Int = 0): String {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                authRoutes(this@SupabaseStandIn)
                restRoutes(this@SupabaseStandIn)
                realtime.route(this)
                // Every function name gets the same revoke handling here, whereas Supabase Edge
                // Functions run whatever function is deployed under the called name.
                post("/functions/v1/{name...}") { functionCall(call) }
            }
        }.start(wait = false)
        server = engine
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
        log("listening on $url")
        return url
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** The last link sent to [email] (of [kind] "confirmation"/"recovery"/"recovery-code" when given). */
    fun lastLink(email: String, kind: String? = null): String? = synchronized(mails) {
        mails.lastOrNull { it.to.equals(email, true) && (kind == null || it.kind == kind) }?.link
    }

    internal fun sendMail(to: String, kind: String, link: String) {
        synchronized(mails) { mails += Mail(to, kind, link) }
        log("mail to $to ($kind): $link")
    }

    /** Runs [block] on the data under one lock, then tells realtime what changed. */
    internal fun <T> tx(block: Store.() -> T): T {
        val changes: List<Change>
        // A block that fails keeps any data changes it made before failing, and only its realtime
        // changes are dropped, whereas a Postgres function call that raises is rolled back as a
        // whole.
        val result = synchronized(store) {
            try {
                store.block()
            } finally {
                changes = store.pending.toList()
                store.pending.clear()
            }
        }
        if (changes.isNotEmpty()) realtime.publish(changes)
        return result
    }

    // The revoke call of the notification runtime: the installation's registration is forgotten.
    private suspend fun functionCall(call: ApplicationCall) {
        val body = call.receiveText().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        val installation = body["installation_id"]?.jsonPrimitive?.content
        val userId = userOf(call)
        val removed = tx {
            val reg = installation?.let { registrations[it] }
            if (reg != null && (userId == null || reg.userId == userId)) registrations.remove(installation) != null else false
        }
        log("function ${call.parameters.getAll("name")?.joinToString("/")}: installation $installation revoked=$removed")
        call.respondJson(obj("revoked" to removed))
    }

    // --- access tokens: JWT-shaped (header.payload.signature, base64url), HMAC-SHA256 with a local key

    internal fun sign(claims: JsonObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${enc.encodeToString(hmac("$head.$body"))}"
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** The claims of a token this stand-in signed, or null (foreign, broken or anon key). */
    internal fun claims(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("${parts[0]}.${parts[1]}"))
        if (expected != parts[2]) return null
        return runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
    }

    /**
     * A token without an exp claim counts as expired here, whereas PostgREST accepts a JWT that
     * has no exp.
     */
    internal fun expired(claims: JsonObject) =
        (claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) * 1000 <= System.currentTimeMillis()

    /** The signed-in caller of a request (Bearer token), or null for the anon key. */
    internal fun userOf(call: ApplicationCall): String? {
        // A broken, foreign or expired token makes the request count as the anon key here, whereas
        // PostgREST answers such a request with HTTP 401.
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
        val claims = claims(token) ?: return null
        if (expired(claims)) return null
        return claims["sub"]?.jsonPrimitive?.content
    }

    companion object {
        private val sharedLock = Any()
        private var shared: SupabaseStandIn? = null

        /**
         * For tests: one stand-in per JVM on a free port; sets the system property
         * elmevio.supabase.url to it (call before the app's classes read BuildConfig).
         */
        @JvmStatic
        fun shared(): SupabaseStandIn = synchronized(sharedLock) {
            shared ?: SupabaseStandIn().also {
                it.start(0)
                System.setProperty("elmevio.supabase.url", it.url)
                shared = it
            }
        }

        fun log(text: String) = println("[supabase stand-in] $text")

        /** Starts the stand-in alone on -Dsupabase.port (default 54321), 127.0.0.1 only. */
        @JvmStatic
        fun main(args: Array<String>) {
            // The test class path holds android-all, whose android.os.Build a plain JVM cannot
            // initialise (ktor's logger probes it): the stand-in then runs in a loader without it.
            val here = SupabaseStandIn::class.java.classLoader
            if (here is URLClassLoader && here.urLs.any { "android-all" in it.path }) {
                val loader = URLClassLoader(here.urLs.filterNot { "android-all" in it.path }.toTypedArray(), ClassLoader.getPlatformClassLoader())
                loader.loadClass(SupabaseStandIn::class.java.name).getMethod("main", Array<String>::class.java).invoke(null, args)
                return
            }
            val port = System.getProperty("supabase.port", "54321").toInt()
            SupabaseStandIn().start(port)
            Thread.currentThread().join()
        }
    }
}

internal val wireJson = Json { ignoreUnknownKeys = true }

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)
