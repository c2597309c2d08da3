// Local stand-in for the Supabase backend, written from the app's callers: GoTrue (/auth/v1) as
// supabase-kt's Auth plugin calls it (sign-up, password/refresh/PKCE tokens, user, logout, recover,
// verify). Sign-in itself is a plain stand-in: passwords kept in memory, e-mails written to the log.
package stubs.supabase

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A GoTrue error: {"code":status,"error_code":...,"msg":...}, as supabase-kt parses it. */
class AuthFailure(val status: Int, val errorCode: String, val msg: String, val extra: JsonObject? = null) : RuntimeException(msg)

private const val AUTH_HOST = "https://auth.tasks.example"

fun randomHex(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

fun Route.authRoutes(s: SupabaseStandIn) = route("/auth/v1") {
    suspend fun ApplicationCall.body(): JsonObject =
        receiveText().let { if (it.isBlank()) JsonObject(emptyMap()) else wireJson.parseToJsonElement(it).jsonObject }
    fun JsonObject.str(key: String) = this[key]?.takeUnless { it is kotlinx.serialization.json.JsonNull }?.jsonPrimitive?.content

    suspend fun ApplicationCall.guarded(block: suspend () -> Unit) = try {
        block()
    } catch (e: AuthFailure) {
        val body = obj("code" to e.status, "error_code" to e.errorCode, "msg" to e.msg)
        respondJson(if (e.extra == null) body else JsonObject(body + e.extra), HttpStatusCode.fromValue(e.status))
    } catch (e: Exception) {
        SupabaseStandIn.log("auth ${request.local.uri} failed: $e")
        respondJson(obj("code" to 500, "error_code" to "unexpected_failure", "msg" to e.toString()), HttpStatusCode.InternalServerError)
    }

    get("/settings") {
        call.respondJson(obj("external" to mapOf("email" to true), "disable_signup" to false,
            "mailer_autoconfirm" to !s.confirmEmail, "phone_autoconfirm" to false))
    }

    post("/signup") {
        call.guarded {
            val b = call.body()
            val email = b.str("email")?.trim()?.lowercase().orEmpty()
            val password = b.str("password").orEmpty()
            val result = s.tx {
                checkEmail(email)
                checkPassword(password)
                if (users.values.any { it.email == email }) throw AuthFailure(422, "user_already_exists", "User already registered")
                val at = now()
                val user = User(newId(), email, password, if (s.confirmEmail) null else at, at)
                (b["data"] as? JsonObject)?.let { user.data = it }
                users[user.id] = user
                profiles[user.id] = Profile(user.id, email)
                if (s.confirmEmail) {
                    val hash = randomHex(28)
                    otps[hash] = Otp(user.id, "email")
                    val confirm = call.request.queryParameters["redirect_to"] ?: "$AUTH_HOST/auth/confirm"
                    s.sendMail(email, "confirmation", confirm + (if ('?' in confirm) "&" else "?") + "token_hash=$hash&type=email")
                    userJson(user)
                } else {
                    user.lastSignInAt = at
                    newSession(s, user)
                }
            }
            call.respondJson(result)
        }
    }

    post("/token") {
        call.guarded {
            val b = call.body()
            val result = s.tx {
                when (call.request.queryParameters["grant_type"]) {
                    "password" -> {
                        val email = b.str("email")?.trim()?.lowercase().orEmpty()
                        val user = users.values.firstOrNull { it.email == email && it.password == b.str("password") }
                            ?: throw AuthFailure(400, "invalid_credentials", "Invalid login credentials")
                        if (user.confirmedAt == null) throw AuthFailure(400, "email_not_confirmed", "Email not confirmed")
                        user.lastSignInAt = now()
                        newSession(s, user)
                    }
                    "refresh_token" -> {
                        val token = refreshTokens[b.str("refresh_token")]
                            ?: throw AuthFailure(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                        // A second use always fails here and leaves the session alive. GoTrue
                        // accepts reuse within its reuse interval (10 seconds by default) and
                        // revokes the session's tokens on reuse after that.
                        if (token.used) throw AuthFailure(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
                        if (sessions[token.sessionId] == null) throw AuthFailure(400, "session_not_found", "Session not found")
                        token.used = true
                        session(s, users.getValue(token.userId), token.sessionId)
                    }
                    "pkce" -> {
                        val flow = flows.remove(b.str("auth_code"))
                            ?: throw AuthFailure(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
                        val verifier = b.str("code_verifier").orEmpty()
                        val computed = if (flow.method.equals("plain", true)) verifier else Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                        if (computed != flow.challenge) throw AuthFailure(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")
                        newSession(s, users.getValue(flow.userId))
                    }
                    else -> throw AuthFailure(400, "validation_failed", "unsupported_grant_type")
                }
            }
            call.respondJson(result)
        }
    }

    get("/user") {
        call.guarded { call.respondJson(s.tx { userJson(sessionUser(s, call)) }) }
    }

    put("/user") {
        call.guarded {
            val b = call.body()
            val result = s.tx {
                val user = sessionUser(s, call)
                b.str("password")?.let {
                    if (it == user.password) throw AuthFailure(422, "same_password", "New password should be different from the old password.")
                    checkPassword(it)
                    user.password = it
                }
                (b["data"] as? JsonObject)?.let { user.data = JsonObject(user.data + it) }
                userJson(user)
            }
            call.respondJson(result)
        }
    }

    post("/logout") {
        call.guarded {
            s.tx {
                val claims = bearerClaims(s, call)
                val sessionId = claims["session_id"]?.jsonPrimitive?.content
                val userId = claims["sub"]?.jsonPrimitive?.content
                when (call.request.queryParameters["scope"] ?: "global") {
                    "local" -> sessions.remove(sessionId)
                    "others" -> sessions.entries.removeIf { it.value == userId && it.key != sessionId }
                    else -> sessions.entries.removeIf { it.value == userId }
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }

    post("/recover") {
        call.guarded {
            val b = call.body()
            val email = b.str("email")?.trim()?.lowercase().orEmpty()
            s.tx {
                checkEmail(email)
                val user = users.values.firstOrNull { it.email == email } ?: return@tx
                // The PKCE form of the link (the code the app exchanges), when the client sent a challenge.
                b.str("code_challenge")?.let { challenge ->
                    val code = newId()
                    flows[code] = Flow(user.id, challenge, b.str("code_challenge_method") ?: "s256")
                    val redirect = call.request.queryParameters["redirect_to"] ?: "$AUTH_HOST/auth/callback"
                    s.sendMail(email, "recovery-code", redirect + (if ('?' in redirect) "&" else "?") + "code=$code")
                }
                // When the client sent a challenge, both mails go out here, while GoTrue sends one
                // recovery e-mail per request.
                val hash = randomHex(28)
                otps[hash] = Otp(user.id, "recovery")
                s.sendMail(email, "recovery", "$AUTH_HOST/auth/confirm?token_hash=$hash&type=recovery")
            }
            call.respondJson(JsonObject(emptyMap()))
        }
    }

    post("/verify") {
        call.guarded {
            val b = call.body()
            val result = s.tx {
                val type = b.str("type").orEmpty()
                val otp = otps[b.str("token_hash") ?: b.str("token")]
                val kind = if (type == "recovery") "recovery" else "email"
                // Links here lapse only once they are used, while GoTrue also rejects them after
                // its configured OTP expiry.
                if (otp == null || otp.used || otp.type != kind) throw AuthFailure(403, "otp_expired", "Email link is invalid or has expired")
                otp.used = true
                val user = users.getValue(otp.userId)
                if (user.confirmedAt == null) user.confirmedAt = now()
                user.lastSignInAt = now()
                newSession(s, user)
            }
            call.respondJson(result)
        }
    }
}

private fun checkEmail(email: String) {
    if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw AuthFailure(400, "email_address_invalid", "Email address \"$email\" is invalid")
}

private fun checkPassword(password: String) {
    if (password.length < 6) throw AuthFailure(422, "weak_password", "Password should be at least 6 characters.",
        obj("weak_password" to mapOf("reasons" to listOf("length"))))
}

private fun bearerClaims(s: SupabaseStandIn, call: ApplicationCall): JsonObject {
    val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        ?: throw AuthFailure(401, "no_authorization", "This endpoint requires a Bearer token")
    val claims = s.claims(token) ?: throw AuthFailure(403, "bad_jwt", "invalid JWT: unable to parse or verify signature")
    if (s.expired(claims)) throw AuthFailure(403, "bad_jwt", "invalid JWT: token is expired")
    return claims
}

private fun Store.sessionUser(s: SupabaseStandIn, call: ApplicationCall): User {
    val claims = bearerClaims(s, call)
    if (sessions[claims["session_id"]?.jsonPrimitive?.content] == null) throw AuthFailure(403, "session_not_found", "Session from session_id claim in JWT does not exist")
    return users[claims["sub"]?.jsonPrimitive?.content] ?: throw AuthFailure(403, "user_not_found", "User from sub claim in JWT does not exist")
}

/**
 * Here updated_at always repeats created_at and identities is always empty, even after PUT /user.
 * GoTrue moves updated_at on each change and lists an e-mail identity for e-mail users.
 */
fun userJson(u: User) = obj(
    "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
    "email_confirmed_at" to iso(u.confirmedAt), "confirmed_at" to iso(u.confirmedAt), "phone" to "",
    "last_sign_in_at" to iso(u.lastSignInAt), "app_metadata" to mapOf("provider" to "email", "providers" to listOf("email")),
    "user_metadata" to u.data, "identities" to emptyList<Any>(), "created_at" to iso(u.createdAt),
    "updated_at" to iso(u.createdAt), "is_anonymous" to false,
)

private fun Store.newSession(s: SupabaseStandIn, user: User): JsonObject {
    val sessionId = newId()
    sessions[sessionId] = user.id
    return session(s, user, sessionId)
}

/** A GoTrue session: a fresh access token (JWT with sub, email, exp, role, session_id) and refresh token. */
private fun Store.session(s: SupabaseStandIn, user: User, sessionId: String): JsonObject {
    val issued = System.currentTimeMillis() / 1000
    val exp = issued + s.accessTokenSeconds
    // These claims lack the app_metadata, user_metadata, phone and amr claims that GoTrue puts in
    // its access tokens.
    val access = s.sign(obj("sub" to user.id, "email" to user.email, "exp" to exp, "iat" to issued, "role" to "authenticated",
        "aud" to "authenticated", "session_id" to sessionId, "aal" to "aal1", "is_anonymous" to false))
    val refresh = randomHex(16)
    refreshTokens[refresh] = Refresh(sessionId, user.id)
    return obj("access_token" to access, "token_type" to "bearer", "expires_in" to s.accessTokenSeconds, "expires_at" to exp,
        "refresh_token" to refresh, "user" to userJson(user))
}
