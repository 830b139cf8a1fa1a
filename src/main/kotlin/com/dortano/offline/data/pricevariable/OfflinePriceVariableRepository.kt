/*
 * Serves price variables from a local cache and sends every write to the Supabase API first. Reads
 * (observeAll, getValuesAt, findFormulasUsing) only query the local DAOs. save and upsert call the
 * remote API, then store the DTO it returns, so the cache holds the server's copy. observeAll
 * re-reads the variables in effect at the current clock time each time observeTimes emits.
 */
package com.dortano.offline.data.pricevariable

import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceListRecord
import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.network.supabase.SupabasePriceVariableApi
import com.dortano.offline.database.cache.dao.PriceListDao
import com.dortano.offline.database.cache.dao.PriceVariableDao
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

@Inject
class OfflinePriceVariableRepository(
    private val priceVariableDao: PriceVariableDao,
    private val priceListCache: PriceListDao,
    private val remoteApi: SupabasePriceVariableApi,
) : PriceVariableRepository {

  override fun observeAll(
    accountId: Uuid,
  ): Flow<List<PriceVariable>> = priceVariableDao.observeTimes(AccountId(accountId)).timedTransformLatest(Clock.System::now) { now ->
    priceVariableDao.getPriceVariablesAt(AccountId(accountId), now).map { it.toDomain() }
  }

  /**
   * If two rows share a variable name, associate keeps the later one, so each name maps to a
   * single value.
   */
  override suspend fun getValuesAt(
    accountId: Uuid,
    instant: Instant,
  ): Map<String, PriceVariableValue> =
    priceVariableDao.getPriceVariablesAt(AccountId(accountId), instant).associate { it.variableName to it.currentValue }

  override suspend fun findFormulasUsing(accountId: Uuid, name: String): List<PriceListRecord> {
    // Names are uppercased before matching names() from the parsed formula, so "vat" finds a
    // formula that uses "VAT".
    val upper = name.uppercase()
    // A formula that does not parse as ParsedFormulaVariables gives null, and "== true" then drops
    // its record.
    return priceListCache.getRecords(accountId).filter { record ->
      (PriceFormula.parse(record.formula) as? ParsedFormula.ParsedFormulaVariables)
        ?.variables()
        ?.names()
        ?.contains(upper) == true
    }
  }

  /**
   * The DTO comes back from the server and is cached and mapped inside mapSuspend, so the local
   * row follows the remote result.
   */
  override suspend fun save(save: PriceVariableSave): SyncOutcome<PriceVariable> =
    remoteApi.save(save).mapSuspend { dto ->
      val entity = dto.toEntity()
      priceVariableDao.insert(entity)
      entity.toDomain()
    }

  /**
   * Wraps the variable in a save with the fourth field set to true and returns Unit instead of the
   * stored variable.
   */
  suspend fun upsert(priceVariable: PriceVariable): SyncOutcome<Unit> {
    val save = PriceVariableSave(priceVariable.id, priceVariable.name, priceVariable.value, true)
    return remoteApi.save(save).mapSuspend { dto ->
      priceVariableDao.insert(dto.toEntity())
    }
  }
}
