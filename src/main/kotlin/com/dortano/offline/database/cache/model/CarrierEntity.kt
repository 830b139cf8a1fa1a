/*
 * Declares the carrier table row: one account's carrier, with optional identifiers and contacts
 * and an inline address.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import androidx.room3.Embedded
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CarrierId

/**
 * The phone property is stored in the phone_number column, so queries must use that column name.
 */
@Entity(tableName = "carrier")
data class CarrierEntity(
    @PrimaryKey val id: CarrierId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val name: String,
    @ColumnInfo(name = "account_number") val accountNumber: String?,
    @ColumnInfo(name = "tax_id") val taxId: String?,
    @Embedded val address: Address,
    @ColumnInfo(name = "phone_number") val phone: String?,
    val email: String?,
)
