package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import com.dortano.core.model.AccountId
import kotlin.time.Instant

/** The sync cursor of one table for one account: the last row's modification time and id. */
@Entity(tableName = "sync", primaryKeys = ["table_name", "account_id"])
data class SyncEntity(
    @ColumnInfo(name = "table_name") val tableName: String,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val timestamp: Instant,
    @ColumnInfo(name = "last_id") val lastId: String,
)
