// Stand-in for the Supabase server used by the back end's tests and local runs: GoTrue-like auth with HS256 JWTs.
package standin.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Result of checking a bearer token. */
sealed interface TokenCheck {
    data class Valid(val claims: JsonObject) : TokenCheck
    data class Invalid(val reason: String, val expired: Boolean = false) : TokenCheck
}

/** Signs and checks access tokens, keeps refresh tokens, and serves /auth/v1. */
class AuthService(private val seed: Seed) {
    private val key = SecretKeySpec(seed.jwtSecret.toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** refresh token -> (user id, session id); kept across stop()/start(). */
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()

    /** Set by the server on start; goes into the `iss` claim. */
    @Volatile var issuer: String = "http://127.0.0.1/auth/v1"

    private val created = Instant.parse("2026-01-01T00:00:00Z")

    private fun hmac(data: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(key); doFinal(data.toByteArray()) }

    fun sign(claims: JsonObject): String {
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(claims.toString().toByteArray())
        return "$header.$payload." + b64.encodeToString(hmac("$header.$payload"))
    }

    fun verify(token: String): TokenCheck {
        val parts = token.split('.')
        if (parts.size != 3) return TokenCheck.Invalid("token is malformed")
        val expected = hmac("${parts[0]}.${parts[1]}")
        val given = try { Base64.getUrlDecoder().decode(parts[2]) } catch (_: IllegalArgumentException) { null }
        if (given == null || !MessageDigest.isEqual(expected, given)) return TokenCheck.Invalid("signature is invalid")
        val claims = try {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        } catch (_: Exception) { return TokenCheck.Invalid("token is malformed") }
        val exp = claims["exp"]?.jsonPrimitive?.long
        if (exp != null && exp <= Clock.System.now().epochSeconds) return TokenCheck.Invalid("token has expired", expired = true)
        return TokenCheck.Valid(claims)
    }

    /** A bearer token REST/storage accept: none, the anon key, or a valid token of ours. Returns the problem, or null. */
    fun checkBearer(authorization: String?): TokenCheck.Invalid? {
        // Only Authorization is looked at here, and a request with no Authorization header passes.
        // No apikey header is checked anywhere in this stub, unlike hosted Supabase, whose API
        // gateway refuses requests that carry no API key.
        val token = authorization?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim() ?: return null
        if (token == seed.anonKey) return null
        return verify(token) as? TokenCheck.Invalid
    }

    /**
     * The confirmation, creation and update times are the same fixed instant for every user, and
     * last_sign_in_at is the time of this call. Real GoTrue returns each user's stored times.
     */
    fun userJson(u: SeedUser): JsonObject = buildJsonObject {
        put("id", u.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", u.email)
        put("email_confirmed_at", created.toString())
        put("phone", "")
        put("confirmed_at", created.toString())
        put("last_sign_in_at", Clock.System.now().toString())
        putJsonObject("app_metadata") {
            put("provider", "email")
            putJsonArray("providers") { add(JsonPrimitive("email")) }
            put("account_id", u.accountId)
        }
        put("user_metadata", u.userMetadata)
        put("identities", JsonArray(emptyList()))
        put("created_at", created.toString())
        put("updated_at", created.toString())
        put("is_anonymous", false)
    }

    private fun session(u: SeedUser, sessionId: String): JsonObject {
        val now = Clock.System.now().epochSeconds
        val exp = now + seed.jwtExpirySeconds
        val user = userJson(u)
        val access = sign(buildJsonObject {
            put("iss", issuer)
            put("sub", u.id)
            put("aud", "authenticated")
            put("exp", exp)
            put("iat", now)
            put("email", u.email)
            put("phone", "")
            put("app_metadata", user["app_metadata"]!!)
            put("user_metadata", u.userMetadata)
            put("role", "authenticated")
            put("aal", "aal1")
            put("amr", buildJsonArray { add(buildJsonObject { put("method", "password"); put("timestamp", now) }) })
            put("session_id", sessionId)
            put("is_anonymous", false)
        })
        val refresh = Uuid.random().toHexString().take(12)
        refreshTokens[refresh] = u.id to sessionId
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", seed.jwtExpirySeconds)
            put("expires_at", exp)
            put("refresh_token", refresh)
            put("user", user)
        }
    }

    private fun error(status: Int, code: String, msg: String) = buildJsonObject {
        put("code", status); put("error_code", code); put("msg", msg)
    }.toString()

    private suspend fun RoutingCall.json(status: HttpStatusCode, body: String) =
        respondText(body, ContentType.Application.Json, status)

    fun routes(route: Route) = route.route("/auth/v1") {
        get("/health") {
            call.json(HttpStatusCode.OK, """{"version":"standin","name":"GoTrue","description":"GoTrue is a user registration and authentication API"}""")
        }
        post("/token") {
            val body = try { Json.parseToJsonElement(call.receiveText()).jsonObject } catch (_: Exception) { null }
                ?: return@post call.json(HttpStatusCode.BadRequest, error(400, "bad_json", "Could not parse request body as JSON"))
            when (call.request.queryParameters["grant_type"]) {
                "password" -> {
                    val email = body["email"]?.jsonPrimitive?.contentOrNull
                    val password = body["password"]?.jsonPrimitive?.contentOrNull
                    val user = seed.users.find { it.email.equals(email, ignoreCase = true) && it.password == password }
                        ?: return@post call.json(HttpStatusCode.BadRequest, error(400, "invalid_credentials", "Invalid login credentials"))
                    call.json(HttpStatusCode.OK, session(user, Uuid.random().toString()).toString())
                }
                "refresh_token" -> {
                    val token = body["refresh_token"]?.jsonPrimitive?.contentOrNull
                    // The refresh token that was used stays in refreshTokens, so it can be
                    // exchanged again and again. GoTrue, by default, revokes a refresh token once
                    // it has been exchanged and allows reuse only within a short interval.
                    val (userId, sessionId) = token?.let { refreshTokens[it] }
                        ?: return@post call.json(HttpStatusCode.BadRequest, error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
                    val user = seed.users.find { it.id == userId }
                        ?: return@post call.json(HttpStatusCode.BadRequest, error(400, "user_not_found", "User not found"))
                    call.json(HttpStatusCode.OK, session(user, sessionId).toString())
                }
                else -> call.json(HttpStatusCode.BadRequest, error(400, "validation_failed", "unsupported_grant_type"))
            }
        }
        get("/user") {
            val auth = call.request.headers["Authorization"]
                ?: return@get call.json(HttpStatusCode.Unauthorized, error(401, "no_authorization", "This endpoint requires a valid Bearer token"))
            when (val check = verify(auth.removePrefix("Bearer ").trim())) {
                is TokenCheck.Invalid -> call.json(HttpStatusCode.Forbidden, error(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, ${check.reason}"))
                is TokenCheck.Valid -> {
                    val sub = check.claims["sub"]?.jsonPrimitive?.contentOrNull
                    val user = seed.users.find { it.id == sub }
                        ?: return@get call.json(HttpStatusCode.NotFound, error(404, "user_not_found", "User from sub claim in JWT does not exist"))
                    call.json(HttpStatusCode.OK, userJson(user).toString())
                }
            }
        }
        post("/logout") {
            val auth = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
            val check = auth?.let { verify(it) }
            if (check !is TokenCheck.Valid) {
                return@post call.json(HttpStatusCode.Unauthorized, error(401, "no_authorization", "This endpoint requires a valid Bearer token"))
            }
            val sub = check.claims["sub"]?.jsonPrimitive?.contentOrNull
            val sessionId = check.claims["session_id"]?.jsonPrimitive?.contentOrNull
            val scope = call.request.queryParameters["scope"] ?: "local"
            // Only refresh tokens are removed. The access token of a logged-out session still
            // passes verify, and so /user and checkBearer, until its exp. GoTrue deletes the
            // session, and /user then refuses that session's access tokens.
            refreshTokens.entries.removeIf { (_, v) ->
                v.first == sub && when (scope) {
                    "global" -> true
                    "others" -> v.second != sessionId
                    else -> v.second == sessionId
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }
}
