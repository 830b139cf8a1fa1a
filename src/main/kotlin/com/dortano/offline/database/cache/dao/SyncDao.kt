/*
 * Declares per-account storage of SyncEntity records: upsert, an observable list, and lookup by
 * table name.
 */
package com.dortano.offline.database.cache.dao

import com.dortano.core.model.AccountId
import com.dortano.offline.database.cache.model.SyncEntity
import kotlinx.coroutines.flow.Flow

public interface SyncDao {
  public suspend fun upsert(entity: SyncEntity)

  public fun observeSyncEntities(accountId: AccountId): Flow<List<SyncEntity>>

  public suspend fun findSyncEntity(accountId: AccountId, tableName: String): SyncEntity?
}
