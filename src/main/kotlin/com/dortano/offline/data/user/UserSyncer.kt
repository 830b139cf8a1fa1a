/*
 * Pulls one page of users for an account from the remote API, converts each user and its live
 * roles into cache rows, and writes them into the local cache. Paging uses a time and id marker
 * taken from the last row of each batch, which goes back to the caller in the result. The write
 * goes either to an ActionQueue found in the coroutine context or runs inline, with its duration
 * stored in ElapsedTimeContext. Both paths insert users first, then replace those users' roles.
 */
package com.dortano.offline.data.user

import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.UserId
import com.dortano.core.network.mapper.UserRoleMapper
import com.dortano.core.network.supabase.SupabaseUserApi
import com.dortano.offline.data.ActionQueue
import com.dortano.offline.data.ElapsedTimeContext
import com.dortano.offline.data.OperationResult
import com.dortano.offline.data.SyncRepository
import com.dortano.offline.data.fetch.FetchResult
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.UserDao
import com.dortano.offline.database.cache.dao.UserRoleDao
import com.dortano.offline.database.cache.model.UserRoleEntity
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class UserSyncer(
    internal val userDao: UserDao,
    internal val roleDao: UserRoleDao,
    private val remoteApi: SupabaseUserApi,
    cacheDb: CacheDatabase
) : SyncRepository(cacheDb) {
    override val channelName = "user"
    /**
     * Sent as the limit of each remote request.
     */
    override val threshold = 1000

    /**
     * The cursor is the mostRecentId string from a previous result, parsed back into a Uuid; a
     * null cursor sends no after value.
     */
    override suspend fun fetchRemote(accountId: Uuid, since: Instant?, cursor: String?): OperationResult {
        val outcome = remoteApi.fetchUsers(
            accountId = accountId,
            since = since,
            after = cursor?.let { UuidParser.parse(it) },
            limit = threshold
        ).map { batch ->
            val marker = batch.lastOrNull()

            // Roles with deletedAt set are dropped, as are role ids the mapper returns null for;
            // each kept role is tagged with the current account.
            val roles = batch.flatMap { dto ->
                dto.roles.filter { it.deletedAt == null }.mapNotNull { roleDto ->
                    UserRoleMapper.toUserRole(roleDto.roleId)?.let { role ->
                        UserRoleEntity(dto.id, role, AccountId(accountId))
                    }
                }
            }
            // The marker is the last row of the batch, so an empty batch gives null time and id
            // with a rowCount of 0.
            FetchResult(
                data = UserSnapshot(users = batch.map { toUserEntity(it) }, roles = roles),
                mostRecentTime = marker?.modifiedAt, mostRecentId = marker?.id?.uuid, rowCount = batch.size,
            )
        }

        return when (outcome) {
            is SyncOutcome.Success -> {
                // A queue in the context takes the write; otherwise it runs here and is timed.
                val queue = coroutineContext[ActionQueue]
                if (queue != null) {
                    val fetched = outcome.value
                    // The block runs whenever the queue executes it, so the result below is
                    // returned before these rows are written.
                    queue.enqueue {
                        val snapshot = fetched.data
                        userDao.insertAll(snapshot.users)
                        // Deleting the roles of exactly the users in this batch before inserting
                        // replaces their role sets, so roles gone remotely disappear locally; an
                        // empty batch has nothing to replace.
                        if (snapshot.users.isNotEmpty()) {
                            roleDao.deleteByUserIds(snapshot.users.map { it.id })
                            if (snapshot.roles.isNotEmpty()) {
                                roleDao.insertAll(snapshot.roles)
                            }
                        }
                    }
                    // The id is turned back into a string so the caller can pass it as the next
                    // cursor.
                    OperationResult.Success(fetched.rowCount, fetched.mostRecentTime, fetched.mostRecentId?.toString())
                } else {
                    val timer = coroutineContext[ElapsedTimeContext]
                    val mark = TimeSource.Monotonic.markNow()
                    val snapshot = outcome.value.data
                    userDao.insertAll(snapshot.users)
                    if (snapshot.users.isNotEmpty()) {
                        roleDao.deleteByUserIds(snapshot.users.map { it.id })
                        if (snapshot.roles.isNotEmpty()) {
                            roleDao.insertAll(snapshot.roles)
                        }
                    }
                    val count = snapshot.users.size
                    // Only the local writes are timed, not the remote fetch.
                    timer?.elapsed = mark.elapsedNow()
                    OperationResult.Success(count, outcome.value.mostRecentTime, outcome.value.mostRecentId?.toString())
                }
            }
            is SyncOutcome.Empty -> OperationResult.NetworkError
            is SyncOutcome.Failure -> OperationResult.ServerError(outcome.message, outcome.retryable)
        }
    }
}
