/*
 * Declares the account contract: a one-shot load reported through SyncOutcome, a flow following
 * one account, and one call that rewrites its settings.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Money
import com.dortano.core.model.Account
import com.dortano.core.model.Address
import com.dortano.core.model.SyncOutcome
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The signed-in account: read from the cache (else the server), observed, and its settings updated. */
interface AccountSource {
    suspend fun loadState(accountId: Uuid): SyncOutcome<Account>

    /**
     * The element type is nullable, so the flow can emit null as well as an account.
     */
    fun observe(accountId: Uuid): Flow<Account?>

    /**
     * No parameter has a default, so callers pass every field, unchanged ones included; only
     * rating may be null.
     */
    suspend fun updateAccount(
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
    ): SyncOutcome<Unit>
}
