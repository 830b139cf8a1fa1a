package com.dortano.offline.data.repository

import com.dortano.core.network.supabase.SupabaseShipmentApi
import com.dortano.offline.database.cache.dao.CacheStateDao
import com.dortano.offline.database.cache.dao.ShipmentDao
import dev.a.a.a.e
import dev.a.a.a_2

/**
 * Builds repositories from three providers, calling each provider again on every create.
 */
class BillOfLadingRepositoryFactory private constructor(
    private val provideCacheDao: a_2<ShipmentDao>,
    private val provideRemoteApi: a_2<SupabaseShipmentApi>,
    private val provideDatabase: a_2<CacheStateDao>
) : e<BillOfLadingRepository> {
    /**
     * Each invoke returns a new BillOfLadingRepository rather than a shared instance.
     */
    override fun invoke(): BillOfLadingRepository = create()

    fun create(): BillOfLadingRepository {
        return newInstance(
            provideCacheDao.invoke(), 
            provideRemoteApi.invoke(), 
            provideDatabase.invoke()
        )
    }

    companion object {
        @JvmStatic
        fun from(
            provideCacheDao: a_2<ShipmentDao>,
            provideRemoteApi: a_2<SupabaseShipmentApi>,
            provideDatabase: a_2<CacheStateDao>
        ): BillOfLadingRepositoryFactory =
            BillOfLadingRepositoryFactory(provideCacheDao, provideRemoteApi, provideDatabase)

        /**
         * Constructs directly from ready dependencies, bypassing the providers.
         */
        @JvmStatic
        fun newInstance(
            cacheDao: ShipmentDao,
            remoteApi: SupabaseShipmentApi,
            cacheDatabase: CacheStateDao
        ): BillOfLadingRepository = BillOfLadingRepository(cacheDao, remoteApi, cacheDatabase)
    }
}
