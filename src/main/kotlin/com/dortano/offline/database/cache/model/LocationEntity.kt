/*
 * Maps a named location of an account, with a flattened address, optional phone and email, and an
 * optional default price list.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import androidx.room3.Embedded
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.LocationId
import com.dortano.core.model.price.PriceListId

/**
 * The property parentId is stored in the account_id column, so queries must use account_id.
 */
@Entity(tableName = "location")
data class LocationEntity(
    @PrimaryKey val id: LocationId,
    @ColumnInfo(name = "account_id") val parentId: AccountId,
    val name: String,
    @Embedded val address: Address,
    @ColumnInfo(name = "phone_number") val phoneNumber: String?,
    val email: String?,
    @ColumnInfo(name = "default_price_list_id") val defaultPriceListId: PriceListId?,
)
