/*
 * Maps one role granted to a user within an account.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole

/**
 * The key is user_id plus role_id, so a user holds each role at most once, and the UserRole value
 * is stored in role_id.
 */
@Entity(tableName = "user_role", primaryKeys = ["user_id", "role_id"])
data class UserRoleEntity(
    @ColumnInfo(name = "user_id") val userId: UserId,
    @ColumnInfo(name = "role_id") val roleId: UserRole,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
)
