/*
 * Declares the price-variable contract: observe an account's variables, read their values at an
 * instant, find formulas using one, save one.
 */
package com.dortano.core.data

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceListRecord
import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableSave
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The account's price variables and the formulas that use them. */
interface PriceVariableRepository {
    fun observeAll(accountId: Uuid): Flow<List<PriceVariable>>

    /**
     * The map is keyed by String, the same type findFormulasUsing takes as a name.
     */
    suspend fun getValuesAt(accountId: Uuid, instant: Instant): Map<String, PriceVariableValue>

    suspend fun findFormulasUsing(accountId: Uuid, name: String): List<PriceListRecord>

    /**
     * A successful outcome carries the saved PriceVariable back.
     */
    suspend fun save(save: PriceVariableSave): SyncOutcome<PriceVariable>
}
