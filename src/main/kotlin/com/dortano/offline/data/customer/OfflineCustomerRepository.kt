package com.dortano.offline.data.customer

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import co.touchlab.kermit.Logger
import com.dortano.core.data.ChangeRecorder
import com.dortano.core.data.CustomerStore
import com.dortano.core.model.Change
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerSave
import com.dortano.offline.database.cache.dao.CacheAdDao
import com.dortano.offline.database.cache.model.CachedTicketSummary
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfflineCustomerRepository(
    private val cache: CacheAdDao,
    private val changeRecorder: ChangeRecorder
) : CustomerStore {

    private val logger = Logger.withTag("OfflineCustomerRepository")

    override suspend fun getCustomer(uuid: Uuid): Customer? =
        cache.getCustomer(uuid)?.toDomain()

    override fun observeCustomer(uuid: Uuid): Flow<Customer> =
        cache.observeCustomer(uuid).map { it.toDomain() }

    override fun searchCustomers(
        accountId: Uuid, query: String?, filterId: Uuid?, pageSize: Int
    ): Flow<PagingData<Customer>> {
        // Up to three space-separated words, each wrapped as a LIKE pattern
        val args = query?.split(" ", limit = 3)
        // Because split stops at three parts, the third word keeps any further spaces: "Ann Lee
        // 555 12" gives "%Ann%", "%Lee%" and "%555 12%". A null query leaves all three null, while
        // an empty query gives "%%" for the first name only.
        val firstName = args?.getOrNull(0)?.let { "%$it%" }
        val lastName = args?.getOrNull(1)?.let { "%$it%" }
        val phone = args?.getOrNull(2)?.let { "%$it%" }
        logger.v("Words: $firstName $lastName $phone")
        // The factory lambda builds a new paging source each time Paging requests one, such as
        // after invalidation, reusing the patterns captured above.
        return Pager(
            config = PagingConfig(pageSize),
            pagingSourceFactory = {
                cache.createPagingSource(accountId, firstName, lastName, phone, filterId)
            }
        ).flow.map { it.map(CachedTicketSummary::toDomain) }
    }

    override suspend fun searchByName(accountId: Uuid, query: String): List<Customer> =
        cache.searchByName(accountId, "%${query}%").map { it.toDomain() }

    /**
     * The words reach the DAO unchanged, unlike searchByName, which wraps its query in % signs.
     */
    override suspend fun searchByWords(
        accountId: Uuid, firstWord: String, secondWord: String, thirdWord: String
    ): List<Customer> =
        cache.searchByWords(accountId, firstWord, secondWord, thirdWord).map { it.toDomain() }

    override suspend fun saveCustomer(accountId: Uuid, save: CustomerSave) {
        // NonCancellable keeps a cancelled caller from leaving the cache changed without its
        // recorded Change. The other two writes follow the same pattern.
        withContext(NonCancellable) {
            cache.upsert(save.toEntity())

            changeRecorder.record(change = Change.SaveCustomer(save), accountId = accountId)
        }
    }

    override suspend fun deleteCustomer(accountId: Uuid, customerId: Uuid) {
        withContext(NonCancellable) {
            cache.delete(customerId)
            // The delete Change is stamped with the current system time.
            changeRecorder.record(
                change = Change.DeleteCustomer(customerId, Clock.System.now()), accountId = accountId
            )
        }
    }

    override suspend fun updateCustomerPriceList(
        customerId: Uuid, priceListId: Uuid, accountId: Uuid
    ) {
        withContext(NonCancellable) {
            cache.updatePriceList(customerId, priceListId)
            changeRecorder.record(
                change = Change.UpdateCustomerPriceList(customerId = customerId, priceListId),
                accountId = accountId
            )
        }
    }
}
