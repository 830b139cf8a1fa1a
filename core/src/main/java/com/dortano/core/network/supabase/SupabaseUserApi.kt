/*
 * Reads and writes users and their roles on the server through the Postgrest client. A feed page
 * of users is fetched first and then filled in with one query for all of that page's role rows.
 * Creating or editing a user writes the `user` row first, then the role rows through the shared
 * writeRoles step. Role rows are matched by user id and role name.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.network.call.safeApiCall
import com.dortano.core.network.model.UserDTO
import com.dortano.core.network.model.UserRoleDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The server's `user` table and each user's rows in `user_role` (role ids are the roles' names). */
class SupabaseUserApi(private val supabase: SupabaseClient) {
    /** A page of changed users, each with its roles. */
    suspend fun fetchUsers(accountId: Uuid, since: Instant?, after: Uuid?, limit: Int): SyncOutcome<List<UserDTO>> {
        val users = supabase.fetchChangedRows<UserDTO>("user", accountId, since, after, limit)
        // A failure, or a page with no users, is returned unchanged, so no role query is ever sent
        // with an empty id list.
        if (users !is SyncOutcome.Success || users.value.isEmpty()) return users
        return safeApiCall {
            // One query fetches the role rows of every user on the page; an error here goes to
            // safeApiCall, so the users are not handed back without their roles.
            val roles = supabase.from("user_role").select {
                filter { isIn("user_id", users.value.map { it.id.uuid.toString() }) }
            }.decodeList<UserRoleDTO>()
            // Each user keeps only the rows whose userId matches. With users A and B and rows (A,
            // admin), (B, clerk), (A, clerk), A gets two roles and B gets one; a user with no rows
            // gets an empty list.
            users.value.map { user -> user.copy(roles = roles.filter { it.userId == user.id }) }
        }
    }

    /** Writes the user's name (both names joined, as [createUser] does), then takes away and gives roles. */
    suspend fun updateUser(
        userId: UserId,
        firstName: String,
        lastName: String,
        rolesToAdd: Set<UserRole>,
        rolesToRemove: Set<UserRole>,
    ): SyncOutcome<Unit> = safeApiCall {
        // The name and the roles are separate requests, so a failure in the role step leaves the
        // new name already written.
        supabase.from("user").update(row("name" to "$firstName $lastName")) {
            filter { eq("id", userId.uuid.toString()) }
        }
        // The !! throws when the UserId carries no uuid.
        writeRoles(userId.uuid!!, rolesToAdd, rolesToRemove)
    }

    /** Adds a user to the account with these roles; the server gives the new user its id. */
    suspend fun createUser(
        accountId: Uuid,
        firstName: String,
        phone: String,
        lastName: String?,
        email: String?,
        roles: Set<UserRole>,
    ): SyncOutcome<UserId> = safeApiCall {
        // select() makes the insert answer with the created row. "Ana" with last name null is
        // stored as "Ana", and with "Lee" as "Ana Lee"; a null email is stored as an empty string.
        val created = supabase.from("user").insert(
            row(
                "account_id" to accountId,
                "name" to listOfNotNull(firstName, lastName).joinToString(" "),
                "email" to email.orEmpty(),
                "phone" to phone,
            ),
        ) { select() }.decodeSingle<JsonObject>()
        // A row without an id, or an id that is not a UUID, throws here before any role is
        // written.
        val userId = Uuid.parse(created.getValue("id").jsonPrimitive.content)
        writeRoles(userId, roles, emptySet())
        UserId(userId)
    }

    /**
     * Deletes run before the upsert, so a role in both sets ends up given. For example, removing
     * {CLERK} and adding {CLERK} deletes the row and then writes it again.
     */
    private suspend fun writeRoles(userId: Uuid, add: Set<UserRole>, remove: Set<UserRole>) {
        for (role in remove) {
            // One delete request per removed role, matching both the user and the role name.
            supabase.from("user_role").delete {
                filter {
                    eq("user_id", userId.toString())
                    eq("role_id", role.name)
                }
            }
        }
        // An empty set sends no request; all added roles go in a single upsert.
        if (add.isNotEmpty()) {
            // Each row's id is the user id and role name joined by a colon, so the same user and
            // role always produce the same id.
            supabase.from("user_role").upsert(add.map { row("id" to "$userId:${it.name}", "user_id" to userId, "role_id" to it.name) })
        }
    }
}
