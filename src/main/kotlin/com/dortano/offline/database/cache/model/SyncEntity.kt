package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import com.dortano.core.model.AccountId
import kotlin.time.Instant

/**
 * The sync cursor of one table for one account: the last row's time and id (null while the table
 * has given no rows), and when the table's fetch last succeeded.
 */
@Entity(tableName = "sync", primaryKeys = ["table_name", "account_id"])
data class SyncEntity(
    @ColumnInfo(name = "table_name") val tableName: String,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val timestamp: Instant?,
    @ColumnInfo(name = "last_id") val lastId: String?,
    @ColumnInfo(name = "completed_at") val completedAt: Instant? = null,
)
