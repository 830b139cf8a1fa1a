/*
 * Adapts BillOfLadingRepository to Metro's Factory type: the companion's from wraps three
 * providers in a factory, and invoke or create resolves them and hands the results to newInstance,
 * which calls the repository constructor.
 */
package com.dortano.offline.data.repository

import com.dortano.core.network.supabase.SupabaseShipmentApi
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.ShipmentDao
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.Factory

/**
 * Builds repositories from three providers, calling each provider again on every create.
 */
class BillOfLadingRepositoryFactory private constructor(
    private val provideCacheDao: Provider<ShipmentDao>,
    private val provideRemoteApi: Provider<SupabaseShipmentApi>,
    private val provideDatabase: Provider<CacheDatabase>
) : Factory<BillOfLadingRepository> {
    /**
     * Each invoke returns a new BillOfLadingRepository rather than a shared instance.
     */
    override fun invoke(): BillOfLadingRepository = create()

    /**
     * Dependencies are resolved in constructor order (DAO, API, database), so whether two
     * repositories share a DAO or database depends only on what each provider returns.
     */
    fun create(): BillOfLadingRepository {
        return newInstance(
            provideCacheDao.invoke(), 
            provideRemoteApi.invoke(), 
            provideDatabase.invoke()
        )
    }

    /**
     * The constructor is private, so from is the only way to build a factory.
     */
    companion object {
        /**
         * JvmStatic lets Java callers reach from and newInstance on the class itself, without
         * going through Companion.
         */
        @JvmStatic
        fun from(
            provideCacheDao: Provider<ShipmentDao>,
            provideRemoteApi: Provider<SupabaseShipmentApi>,
            provideDatabase: Provider<CacheDatabase>
        ): BillOfLadingRepositoryFactory =
            BillOfLadingRepositoryFactory(provideCacheDao, provideRemoteApi, provideDatabase)

        /**
         * Constructs directly from ready dependencies, bypassing the providers.
         */
        @JvmStatic
        fun newInstance(
            cacheDao: ShipmentDao,
            remoteApi: SupabaseShipmentApi,
            cacheDatabase: CacheDatabase
        ): BillOfLadingRepository = BillOfLadingRepository(cacheDao, remoteApi, cacheDatabase)
    }
}
