/*
 * Declares the row Room keeps in the account table for one account, with its address stored
 * inline.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import androidx.room3.Embedded
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/**
 * Properties without ColumnInfo, such as email, name, unit and currency, use their own names as
 * column names. Embedded turns the fields of Address into columns of this table. Types such as
 * AccountId, Instant, Money, UnitOfMeasure and Currency are stored through type converters.
 */
@Entity(tableName = "account")
data class AccountEntity(
    @PrimaryKey val id: AccountId,
    @ColumnInfo(name = "owner_id") val ownerId: UserId,
    @Embedded val address: Address,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    val email: String?,
    val name: String,
    @ColumnInfo(name = "phone_number") val phoneNumber: String?,
    @ColumnInfo(name = "rounding_increment") val roundingIncrement: Money?,
    @ColumnInfo(name = "signature_message") val signatureMessage: String?,
    val unit: UnitOfMeasure,
    val currency: Currency,
    @ColumnInfo(name = "leads_username") val leadsUsername: String?,
    @ColumnInfo(name = "leads_password") val leadsPassword: String?,
    @ColumnInfo(name = "leads_store_id") val leadsStoreId: Int?,
    @ColumnInfo(name = "leads_auto_submit") val leadsAutoSubmit: Boolean,
    @ColumnInfo(name = "cash_drawer_enabled") val cashDrawerEnabled: Boolean,
)
