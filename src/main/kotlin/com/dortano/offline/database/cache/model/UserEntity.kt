/*
 * Maps a user of an account, with email, name and an optional weighmaster license.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId

@Entity(tableName = "user")
data class UserEntity(
    @PrimaryKey val id: UserId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val email: String,
    val name: String,
    @ColumnInfo(name = "weighmaster_license") val weighmasterLicense: String?,
)
