/*
 * Maps a named price list of an account, with a default flag stored in column is_default.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId

@Entity(tableName = "price_list")
data class PriceListEntity(
    @PrimaryKey val id: PriceListId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val name: String,
    @ColumnInfo(name = "is_default") val isDefault: Boolean,
)
