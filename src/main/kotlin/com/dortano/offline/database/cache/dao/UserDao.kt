/*
 * Declares user storage: insert, update and bulk insert take UserEntity, while reads return
 * UserWithDetails, either once through the suspend getById or as Flows by user id or by account.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserWithDetails
import kotlinx.coroutines.flow.Flow

interface UserDao {
    suspend fun insert(user: UserEntity)

    suspend fun update(user: UserEntity)

    suspend fun insertAll(users: List<UserEntity>)

    suspend fun getById(uuid: UserId): UserWithDetails?

    fun observeById(uuid: UserId): Flow<UserWithDetails?>

    fun observeByAccount(uuid: AccountId): Flow<List<UserWithDetails>>
}
