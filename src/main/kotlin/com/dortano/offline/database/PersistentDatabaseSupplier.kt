/*
 * Supplies the generated PersistentDatabase implementation, found and instantiated by Room's
 * helper, as DatabaseFactory's factory for persistent.db.
 */
package com.dortano.offline.database

import androidx.room3.util.findAndInstantiateDatabaseImpl
import com.dortano.offline.database.persistent.PersistentDatabase

object PersistentDatabaseSupplier : Function0<PersistentDatabase> {
    override fun invoke(): PersistentDatabase =
        findAndInstantiateDatabaseImpl(
            PersistentDatabase::class.java,
        )
}
