package com.dortano.offline.data.account

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.data.AccountSource
import com.dortano.core.model.Account
import com.dortano.core.model.Address
import com.dortano.core.model.SyncOutcome
import com.dortano.core.network.model.AccountDTO
import com.dortano.core.network.model.AccountUpdateDTO
import com.dortano.core.network.supabase.SupabaseAuthClient
import com.dortano.offline.database.cache.dao.CacheRootDao

import kotlin.uuid.Uuid

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Offline-first [AccountSource]: reads are served from the local account
 * cache, falling back to Supabase on a miss, while [updateAccount] stays
 * online-authoritative: write through to Supabase, refresh the cached row
 * on success, and return the remote outcome unchanged.
 */
class AccountStore (
    private val dao: CacheRootDao,
    private val supabase: SupabaseAuthClient,
) : AccountSource {

    /**
     * Cache-first read: cache hit → return it with no network call;
     * miss → one read-through to Supabase that stores the row in the cache
     * before returning. Both branches map through [AccountMapper.toAccount].
     */
    override suspend fun loadState(accountId: Uuid): SyncOutcome<Account> {
        // A cached row is returned with no network call, even if the remote copy has since
        // changed.
        dao.get(accountId)?.let { return SyncOutcome.Success(AccountMapper.toAccount(it)) }
        // A failed fetch passes through unchanged, and nothing is written to the cache.
        return supabase.fetchAccount(accountId).mapSuspend { dto: AccountDTO ->
            val entity = AccountMapper.toEntity(dto)
            // Storing the row before returning lets the next loadState hit the cache and lets
            // observers of this id receive an emission.
            dao.upsert(entity)
            // This maps from the stored entity rather than the DTO, so a miss returns exactly what
            // a later cache hit would.
            AccountMapper.toAccount(entity)
        }
    }

    /**
     * Observes the cached account row, mapping each emission to an
     * [Account], or null when no row is cached.
     */
    override fun observe(accountId: Uuid): Flow<Account?> =
        dao.observe(accountId).map { entity -> entity?.let { AccountMapper.toAccount(it) } }

    /**
     * Online-authoritative write: the Supabase update FIRST; the cached row
     * refreshes only on success. A failure leaves the cache untouched.
     * Runs in [NonCancellable] so a started save is not cut short.
     */
    override suspend fun updateAccount(
        accountId: Uuid,
        userId: Uuid,
        displayName: String,
        phone: String,
        email: String,
        address: Address,
        credit: Money,
        avatarUrl: String,
        locale: String,
        timezone: String,
        rating: Int?,
        notificationsEnabled: Boolean,
        marketingOptIn: Boolean,
    ): SyncOutcome<Unit> = withContext(NonCancellable) {
        // The remote write runs first and is the authority. The whole block sits in
        // NonCancellable, so once it starts, the cache refresh is not skipped by the caller's
        // cancellation.
        val outcome = supabase.updateAccount(
            AccountUpdateDTO(
                id = AccountId(accountId),
                address1 = address.address1,
                address2 = address.address2,
                town = address.town,
                region = address.region,
                postcode = address.postcode,
                country = address.country,
                name = displayName,
                phoneNumber = phone,
                email = email,
                roundingIncrement = credit,
                signatureMessage = avatarUrl,
                leadsUsername = locale,
                leadsPassword = timezone,
                leadsStoreId = rating,
                leadsAutoSubmit = notificationsEnabled,
                cashDrawerEnabled = marketingOptIn,
            ),
        )
        // Only a successful remote update refreshes the cached row. On failure the cache keeps its
        // previous values, so reads and observers never show an edit the server rejected.
        if (outcome is SyncOutcome.Success) {
            dao.updateAccount(
                id = accountId,
                address1 = address.address1,
                address2 = address.address2,
                town = address.town,
                region = address.region,
                postcode = address.postcode,
                country = address.country,
                email = email,
                name = displayName,
                phoneNumber = phone,
                roundingIncrement = credit,
                signatureMessage = avatarUrl,
                leadsUsername = locale,
                leadsPassword = timezone,
                leadsStoreId = rating,
                leadsAutoSubmit = notificationsEnabled,
                cashDrawerEnabled = marketingOptIn,
            )
        }
        // The remote outcome is returned as is, whether or not the cache was touched.
        outcome
    }
}
