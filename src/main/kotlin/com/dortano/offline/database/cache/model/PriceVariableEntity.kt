/*
 * Maps a named price variable of an account. Each variable holds a current value, a description,
 * the time it takes effect, a deleted flag and its creation time.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceVariableId
import kotlin.time.Instant

/**
 * deleted is a stored flag, so rows marked deleted stay in the table and queries must filter on
 * it. variableName is stored as variable_name and currentValue as current_value.
 */
@Entity(tableName = "price_variable")
data class PriceVariableEntity(
    @PrimaryKey val id: PriceVariableId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "variable_name") val variableName: String,
    @ColumnInfo(name = "current_value") val currentValue: PriceVariableValue,
    val description: String,
    @ColumnInfo(name = "effective_date") val effectiveDate: Instant,
    val deleted: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
)
