/*
 * Supplies the generated CacheDatabase implementation, found and instantiated by Room's helper, as
 * the factory DatabaseFactory passes to Room.
 */
package com.dortano.offline.database

import androidx.room3.util.findAndInstantiateDatabaseImpl
import com.dortano.offline.database.cache.CacheDatabase

object CacheDatabaseSupplier : Function0<CacheDatabase> {
    override fun invoke(): CacheDatabase =
        findAndInstantiateDatabaseImpl(
            CacheDatabase::class.java,
        )
}
