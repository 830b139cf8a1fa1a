package com.dortano.offline.database.cache.dao

import com.dortano.core.common.value.Money
import com.dortano.offline.database.cache.model.AccountEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for the signed-in account row.
 */
public interface CacheRootDao {
    /**
     * Null when no row has this id; the carrier lookup throws instead.
     */
    public suspend fun get(id: Uuid): AccountEntity?

    public fun observe(id: Uuid): Flow<AccountEntity?>

    public suspend fun upsert(entity: AccountEntity)

    /** Writes the account's settings into its row; the other columns stay as they are. */
    public suspend fun updateAccount(
        id: Uuid,
        address1: String?,
        address2: String?,
        town: String?,
        region: String?,
        postcode: String?,
        country: String?,
        email: String?,
        name: String,
        phoneNumber: String?,
        roundingIncrement: Money?,
        signatureMessage: String?,
        leadsUsername: String?,
        leadsPassword: String?,
        leadsStoreId: Int?,
        leadsAutoSubmit: Boolean,
        cashDrawerEnabled: Boolean,
    )
}
