/*
 * Maps one cash count taken during a till session. Each count records its kind, its denominations,
 * its total, who counted it and when.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillSessionId
import kotlin.time.Instant

/**
 * denominations is a plain String column and total is stored apart from it as Money, so nothing in
 * this row keeps the two consistent.
 */
@Entity(tableName = "till_count")
data class TillCountEntity(
    @PrimaryKey val id: TillCountId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "session_id") val sessionId: TillSessionId,
    val kind: TillCountKind,
    val denominations: String,
    val total: Money,
    @ColumnInfo(name = "counted_by") val countedBy: UserId,
    @ColumnInfo(name = "counted_at") val countedAt: Instant,
)
