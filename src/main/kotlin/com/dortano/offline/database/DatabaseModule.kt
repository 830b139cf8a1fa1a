/*
 * Builds the two Room databases from builders and SQLite drivers supplied by the caller, then
 * exposes each DAO through a getter that only forwards to the database's accessor. The cache
 * database is disposable: it is wiped whenever no migration path exists. The persistent database
 * is wiped only on a downgrade. Both run in write-ahead logging mode. A caller must build a
 * database first and pass it to the matching getters, which do no other work.
 */
package com.dortano.offline.database

import androidx.room3.RoomDatabase
import androidx.sqlite.SQLiteDriver
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.dao.CacheAdDao
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.dao.CacheAssetDao
import com.dortano.offline.database.cache.dao.CacheBlobDao
import com.dortano.offline.database.cache.dao.CacheBucketDao
import com.dortano.offline.database.cache.dao.CacheHandleDao
import com.dortano.offline.database.cache.dao.CacheKeyDao
import com.dortano.offline.database.cache.dao.CacheQueryDao
import com.dortano.offline.database.cache.dao.CacheRootDao
import com.dortano.offline.database.cache.dao.CacheZoneDao
import com.dortano.offline.database.cache.dao.PaymentDao
import com.dortano.offline.database.cache.dao.PictureDao
import com.dortano.offline.database.cache.dao.PriceListDao
import com.dortano.offline.database.cache.dao.PriceVariableDao
import com.dortano.offline.database.cache.dao.QuickWordDao
import com.dortano.offline.database.cache.dao.ReconciliationDao
import com.dortano.offline.database.cache.dao.ShipmentDao
import com.dortano.offline.database.cache.dao.SyncDao
import com.dortano.offline.database.cache.dao.TicketAuditDao
import com.dortano.offline.database.cache.dao.TicketDao
import com.dortano.offline.database.cache.dao.TillCountDao
import com.dortano.offline.database.cache.dao.TillMovementDao
import com.dortano.offline.database.cache.dao.TillSessionDao
import com.dortano.offline.database.cache.dao.TillStationDao
import com.dortano.offline.database.cache.dao.UserDao
import com.dortano.offline.database.cache.dao.UserRoleDao
import com.dortano.offline.database.cache.dao.VehicleDao2
import com.dortano.offline.database.persistent.PersistentDatabase
import com.dortano.offline.database.persistent.changes.ChangeRepository
import com.dortano.offline.database.persistent.changes.PersistentRootDao

/**
 * The object holds no database references itself, so each create call builds a new instance, and
 * callers decide how many to keep.
 */
object DatabaseModule {

    /**
     * The builder arrives already holding whatever name and storage the caller chose; this call
     * adds only the migration policy, the driver, the callback and the journal mode.
     */
    fun createCacheDatabase(
        builder: RoomDatabase.Builder<CacheDatabase>,
        driver: SQLiteDriver
    ): CacheDatabase {
        // Passing true to the destructive fallback drops every table in the file, not just the
        // entity tables. This happens whenever no migration path from the on-disk version exists,
        // upgrade or downgrade, so cached rows must be ones that can be fetched again. Write-ahead
        // logging lets readers run while a writer is active.
        return builder
            .fallbackToDestructiveMigration(true)
            .setDriver(driver)
            .addCallback(PragmaCallback)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()
    }

    fun createPersistentDatabase(
        builder: RoomDatabase.Builder<PersistentDatabase>,
        driver: SQLiteDriver
    ): PersistentDatabase {
        // Only a downgrade, where the on-disk version is above the compiled schema version,
        // destroys data. An upgrade with no registered migration makes the first open fail instead
        // of wiping stored changes, so every schema bump needs a migration added to the builder
        // before this call.
        return builder
            .fallbackToDestructiveMigrationOnDowngrade(true)
            .setDriver(driver)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()
    }

    /**
     * Each getter forwards to the database's generated accessor, so the database passed in must be
     * the one built by the matching create method.
     */
    fun getPersistentRootDao(
        database: PersistentDatabase
    ): PersistentRootDao {
        return database.persistentRootDao()
    }

    fun getChangeRepository(
        database: PersistentDatabase
    ): ChangeRepository {
        return database.changeRepository()
    }

    /**
     * Here and in several getters below, the accessor name differs from the DAO type returned. The
     * declared return type is what the compiler checks, so an accessor returning any other type
     * will not compile here.
     */
    fun getCacheRootDao(
        database: CacheDatabase
    ): CacheRootDao {
        return database.accountDao()
    }

    fun getShipmentDao(
        database: CacheDatabase
    ): ShipmentDao {
        return database.shipmentDao()
    }

    fun getCacheHandleDao(
        database: CacheDatabase
    ): CacheHandleDao {
        return database.buyerDao()
    }

    fun getCacheQueryDao(
        database: CacheDatabase
    ): CacheQueryDao {
        return database.carrierDao()
    }

    fun getCacheZoneDao(
        database: CacheDatabase
    ): CacheZoneDao {
        return database.categoryDao()
    }

    fun getCacheKeyDao(
        database: CacheDatabase
    ): CacheKeyDao {
        return database.commodityDao()
    }

    fun getCacheAdDao(
        database: CacheDatabase
    ): CacheAdDao {
        return database.customerDao()
    }

    fun getCacheItemDao(
        database: CacheDatabase
    ): CacheItemDao {
        return database.itemDao()
    }

    fun getCacheBlobDao(
        database: CacheDatabase
    ): CacheBlobDao {
        return database.locationDao()
    }

    fun getCacheBucketDao(
        database: CacheDatabase
    ): CacheBucketDao {
        return database.packageDao()
    }

    fun getPaymentDao(
        database: CacheDatabase
    ): PaymentDao {
        return database.paymentDao()
    }

    fun getPictureDao(
        database: CacheDatabase
    ): PictureDao {
        return database.pictureDao()
    }

    fun getPriceListDao(
        database: CacheDatabase
    ): PriceListDao {
        return database.priceListDao()
    }

    fun getPriceVariableDao(
        database: CacheDatabase
    ): PriceVariableDao {
        return database.priceVariableDao()
    }

    fun getQuickWordDao(
        database: CacheDatabase
    ): QuickWordDao {
        return database.quickWordDao()
    }

    fun getReconciliationDao(
        database: CacheDatabase
    ): ReconciliationDao {
        return database.reconciliationDao()
    }

    fun getSyncDao(
        database: CacheDatabase
    ): SyncDao {
        return database.syncDao()
    }

    fun getTicketDao(
        database: CacheDatabase
    ): TicketDao {
        return database.ticketDao()
    }

    fun getTicketAuditDao(
        database: CacheDatabase
    ): TicketAuditDao {
        return database.ticketAuditDao()
    }

    fun getTillStationDao(
        database: CacheDatabase
    ): TillStationDao {
        return database.tillStationDao()
    }

    fun getCacheAssetDao(
        database: CacheDatabase
    ): CacheAssetDao {
        return database.deviceStationBindingDao()
    }

    fun getTillSessionDao(
        database: CacheDatabase
    ): TillSessionDao {
        return database.tillSessionDao()
    }

    fun getTillMovementDao(
        database: CacheDatabase
    ): TillMovementDao {
        return database.tillMovementDao()
    }

    fun getTillCountDao(
        database: CacheDatabase
    ): TillCountDao {
        return database.tillCountDao()
    }

    fun getUserDao(
        database: CacheDatabase
    ): UserDao {
        return database.userDao()
    }

    fun getUserRoleDao(
        database: CacheDatabase
    ): UserRoleDao {
        return database.userRoleDao()
    }

    /**
     * A DAO added to CacheDatabase needs its own getter here to be reachable through this module.
     */
    fun getVehicleDao2(
        database: CacheDatabase
    ): VehicleDao2 {
        return database.vehicleDao()
    }
}
