package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import com.dortano.core.model.CustomerId
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.CustomerEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * DAO for customers. Reads give each customer with its pictures. The word searches take LIKE
 * patterns: the first two match the given names and the family name in either order, the third
 * the phone number; a null pattern matches everything.
 */
public interface CacheAdDao {
    public suspend fun upsert(entities: List<CustomerEntity>)

    public suspend fun upsert(entity: CustomerEntity)

    public suspend fun delete(ids: List<CustomerId>)

    public suspend fun delete(id: Uuid)

    /**
     * Null when no customer has this id, whereas observeCustomer throws.
     */
    public suspend fun getCustomer(uuid: Uuid): CachedTicketSummary?

    /** Throws when no customer has this id. */
    public fun observeCustomer(uuid: Uuid): Flow<CachedTicketSummary>

    /** The account's matching customers by name, leaving out [excludedId]'s. */
    public fun createPagingSource(
        accountId: Uuid,
        firstName: String?,
        lastName: String?,
        phone: String?,
        excludedId: Uuid?,
    ): PagingSource<Int, CachedTicketSummary>

    /** The account's customers whose given names, family name or company name match [pattern]. */
    public suspend fun searchByName(accountId: Uuid, pattern: String): List<CachedTicketSummary>

    /**
     * firstWord and secondWord are matched against given names and family name in either order,
     * and thirdWord against the phone number.
     */
    public suspend fun searchByWords(accountId: Uuid, firstWord: String, secondWord: String, thirdWord: String): List<CachedTicketSummary>

    public suspend fun updatePriceList(customerId: Uuid, priceListId: Uuid)
}
