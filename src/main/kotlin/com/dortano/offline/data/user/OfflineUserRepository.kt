/*
 * Keeps users and their roles in a local cache through the two DAOs, while every write goes to the
 * remote API first. Reads and observations come only from the cache, mapped to User. updateUser
 * and createUser change cached user and role rows only when the remote call returns
 * SyncOutcome.Success, so a failed call leaves the cache as it was. Both writes run under
 * NonCancellable, so a cancelled caller cannot stop between remote success and the local write.
 */
package com.dortano.offline.data.user

import com.dortano.core.data.UserRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.User
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.network.supabase.SupabaseUserApi
import com.dortano.offline.database.cache.dao.UserDao
import com.dortano.offline.database.cache.dao.UserRoleDao
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserRoleEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfflineUserRepository(
    private val userDao: UserDao,
    private val userRoleDao: UserRoleDao,
    private val remoteService: SupabaseUserApi,
) : UserRepository {

    override suspend fun getUser(userId: UserId): User? {
        return userDao
            .getById(userId)
            ?.toUser()
    }

    override fun observeUser(userId: UserId): Flow<User> {
        return userDao
            .observeById(userId)
            .map { relations -> requireNotNull(relations) { "observeUser() Should never emit null" }.toUser() }
    }

    override fun observeUserRoles(accountId: Uuid): Flow<List<User>> {
        return userDao.observeByAccount(AccountId(accountId)).map { users -> users.map { it.toUser() } }
    }

    override suspend fun updateUser(
        userId: UserId,
        firstName: String,
        lastName: String,
        clientId: Uuid,
        roles: Set<UserRole>,
    ): SyncOutcome<Unit> = withContext(NonCancellable) {
        // A user absent from the cache fails here, before any remote call is made.
        val current = checkNotNull(userDao.getById(userId)) { "Trying to update non-existent user" }

        val currentRoles = current.roles.map { it.roleId }
        // Only the difference is sent and applied: cached {A, B} with requested {B, C} gives add
        // {C} and remove {A}, leaving B alone.
        val rolesToAdd = roles.filter { !currentRoles.contains(it) }.toSet()
        val rolesToRemove = currentRoles.filter { !roles.contains(it) }.toSet()

        remoteService
            .updateUser(userId, firstName, lastName, rolesToAdd, rolesToRemove)
            .also { syncOutcome ->
                if (syncOutcome is SyncOutcome.Success) {
                    // The two names are joined into the cached name as createUser stores it; the email stays
                    userDao.update(current.user.copy(name = "$firstName $lastName"))

                    // Apply role diffs
                    userRoleDao.insertAll(rolesToAdd.map { role -> UserRoleEntity(userId, role, current.user.accountId) })
                    userRoleDao.delete(rolesToRemove.map { role -> UserRoleEntity(userId, role, current.user.accountId) })
                }
            }
    }

    override suspend fun createUser(
        accountId: Uuid,
        firstName: String,
        phone: String,
        lastName: String?,
        email: String?,
        clientId: Uuid,
        roles: Set<UserRole>
    ): SyncOutcome<UserId> = withContext(NonCancellable) {
        remoteService
            .createUser(accountId, firstName, phone, lastName, email, roles)
            .also { syncOutcome ->
                if (syncOutcome is SyncOutcome.Success) {
                    // The id comes from the remote result, so the cached row uses the server's id.
                    val userId = syncOutcome.value
                    userDao.insert(
                        UserEntity(
                            id = userId,
                            accountId = AccountId(accountId),
                            name = listOfNotNull(firstName, lastName).joinToString(" "),
                            weighmasterLicense = null,
                            email = email.orEmpty(),
                        )
                    )
                    userRoleDao.insertAll(roles.map { role -> UserRoleEntity(userId, role, AccountId(accountId)) })
                }
            }

    }
}
