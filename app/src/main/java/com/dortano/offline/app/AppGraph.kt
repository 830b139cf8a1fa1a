package com.dortano.offline.app

import com.dortano.core.common.AppPaths
import com.dortano.offline.database.DatabaseFactory
import com.dortano.offline.database.DatabaseModule
import com.dortano.offline.database.SqliteDrivers
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.persistent.PersistentDatabase
import dev.zacsweers.metro.providerOf

/**
 * Creates the back end's parts and joins them, the way the app's dependency graph does: the
 * project's Factory/Provider classes where it has them, plain constructors elsewhere. Each part is
 * made once, on first use.
 */
class AppGraph(val appPaths: AppPaths) {
    private val pathsProvider = providerOf(appPaths)

    val cacheDatabase: CacheDatabase by lazy {
        DatabaseModule.createCacheDatabase(
            DatabaseFactory.CacheBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    val persistentDatabase: PersistentDatabase by lazy {
        DatabaseModule.createPersistentDatabase(
            DatabaseFactory.PersistentBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    val commodityDao by lazy { DatabaseModule.getCacheKeyDao(cacheDatabase) }
    val itemDao by lazy { DatabaseModule.getCacheAlbumDao(cacheDatabase) }
    val packageDao by lazy { DatabaseModule.getCacheBucketDao(cacheDatabase) }
    val paymentDao by lazy { DatabaseModule.getCacheBookmarkDao(cacheDatabase) }
    val pictureDao by lazy { DatabaseModule.getCacheVersionDao(cacheDatabase) }
    val shipmentDao by lazy { DatabaseModule.getCacheDataDao(cacheDatabase) }
    val priceVariableDao by lazy { DatabaseModule.getCacheEntryDao(cacheDatabase) }
    val reconciliationDao by lazy { DatabaseModule.getCacheViewDao(cacheDatabase) }
    val syncDao by lazy { DatabaseModule.getCacheVaultDao(cacheDatabase) }
    val ticketAuditDao by lazy { DatabaseModule.getCacheBatchDao(cacheDatabase) }
    val deviceStationBindingDao by lazy { DatabaseModule.getCacheAssetDao(cacheDatabase) }
    val tillSessionDao by lazy { DatabaseModule.getCacheNoteDao(cacheDatabase) }
    val tillMovementDao by lazy { DatabaseModule.getCacheGroupDao(cacheDatabase) }
    val tillCountDao by lazy { DatabaseModule.getCacheChunkDao(cacheDatabase) }
    val userDao by lazy { DatabaseModule.getCacheFileDao(cacheDatabase) }
    val userRoleDao by lazy { DatabaseModule.getCacheSyncDao(cacheDatabase) }
}
