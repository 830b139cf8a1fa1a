// Stand-in for the Supabase server used by the back end's tests and local runs: the seed file (keys, accounts, tables).
package standin.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File

/** One account that can sign in with email and password. */
@Serializable
data class SeedUser(
    val id: String,
    val email: String,
    val password: String,
    @SerialName("account_id") val accountId: String,
    @SerialName("user_metadata") val userMetadata: JsonObject = JsonObject(emptyMap()),
)

/** Everything the stand-in starts from. `tables` maps a table name to its initial rows (possibly none). */
@Serializable
data class Seed(
    @SerialName("anon_key") val anonKey: String,
    @SerialName("jwt_secret") val jwtSecret: String,
    @SerialName("jwt_expiry_seconds") val jwtExpirySeconds: Long = 3600,
    val users: List<SeedUser> = emptyList(),
    val tables: Map<String, List<JsonObject>> = emptyMap(),
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(text: String): Seed = json.decodeFromString(serializer(), text)

        fun load(file: File): Seed = parse(file.readText())

        /** The example seed.json bundled beside the sources (on the classpath), or null if it is not there. */
        fun bundled(): Seed? =
            Seed::class.java.getResource("/standin/supabase/seed.json")?.readText()?.let(::parse)
    }
}
