/*
 * Declares the user contract: lookups and a flow of one user, the account's users with roles, and
 * server-side create and update.
 */
package com.dortano.core.data

import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.User
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's users and their roles: read from the cache, written to the server first. */
interface UserRepository {
    suspend fun getUser(userId: UserId): User?

    fun observeUser(userId: UserId): Flow<User>

    fun observeUserRoles(accountId: Uuid): Flow<List<User>>

    /**
     * Roles are a Set, so no role can be passed twice.
     */
    suspend fun updateUser(userId: UserId, firstName: String, lastName: String, clientId: Uuid, roles: Set<UserRole>): SyncOutcome<Unit>

    /**
     * Phone is required while lastName and email may be null; success carries the new UserId.
     */
    suspend fun createUser(
        accountId: Uuid,
        firstName: String,
        phone: String,
        lastName: String?,
        email: String?,
        clientId: Uuid,
        roles: Set<UserRole>,
    ): SyncOutcome<UserId>
}
