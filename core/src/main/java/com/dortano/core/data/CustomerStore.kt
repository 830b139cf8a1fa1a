/*
 * Declares the customer contract: single lookups and a flow, paged and list searches within an
 * account, saves, deletes and a price-list assignment.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerSave
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's customers, kept in the cache; edits are queued for the server. */
interface CustomerStore {
    /**
     * Nullable result, unlike observeCustomer, whose flow is typed to non-null customers.
     */
    suspend fun getCustomer(uuid: Uuid): Customer?

    fun observeCustomer(uuid: Uuid): Flow<Customer>

    /**
     * query and filterId are nullable; results come paged, whereas searchByName returns one full
     * list.
     */
    fun searchCustomers(accountId: Uuid, query: String?, filterId: Uuid?, pageSize: Int): Flow<PagingData<Customer>>

    suspend fun searchByName(accountId: Uuid, query: String): List<Customer>

    /**
     * Takes exactly three words, none of them optional.
     */
    suspend fun searchByWords(accountId: Uuid, firstWord: String, secondWord: String, thirdWord: String): List<Customer>

    suspend fun saveCustomer(accountId: Uuid, save: CustomerSave)

    suspend fun deleteCustomer(accountId: Uuid, customerId: Uuid)

    suspend fun updateCustomerPriceList(customerId: Uuid, priceListId: Uuid, accountId: Uuid)
}
