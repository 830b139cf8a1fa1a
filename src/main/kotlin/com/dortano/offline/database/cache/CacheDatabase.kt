/*
 * Declares the Room database of cached server rows: 29 entity tables at schema version 2, one
 * accessor per DAO, and three helpers that read, save and watch the per-table sync cursors. Room
 * needs the abstract accessors, and CacheDatabase_Impl overrides each one with a lazily made
 * implementation. Callers reach every DAO through these methods. The sync helpers wrap a raw Uuid
 * in AccountId before querying, so callers holding only the Uuid need not wrap it themselves.
 */
package com.dortano.offline.database.cache

import androidx.room3.Database
import androidx.room3.RoomDatabase
import com.dortano.offline.database.cache.dao.CacheAdDao
import com.dortano.offline.database.cache.dao.CacheAssetDao
import com.dortano.offline.database.cache.dao.CacheBlobDao
import com.dortano.offline.database.cache.dao.CacheBucketDao
import com.dortano.offline.database.cache.dao.CacheHandleDao
import com.dortano.offline.database.cache.dao.CacheItemDao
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
import com.dortano.offline.database.cache.model.AccountEntity
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.cache.model.CategoryEntity
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.LocationEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PaymentEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.PriceListItemEntity
import com.dortano.offline.database.cache.model.PriceTierEntity
import com.dortano.offline.database.cache.model.PriceVariableEntity
import com.dortano.offline.database.cache.model.QuickWordEntity
import com.dortano.offline.database.cache.model.ReconciliationEntity
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.SyncEntity
import com.dortano.offline.database.cache.model.TicketAuditEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TillCountEntity
import com.dortano.offline.database.cache.model.TillMovementEntity
import com.dortano.offline.database.cache.model.TillSessionEntity
import com.dortano.offline.database.cache.model.TillStationEntity
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserRoleEntity
import com.dortano.offline.database.cache.model.VehicleEntity
import com.dortano.core.model.AccountId
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * The local copy of the server's rows. Everything here can be fetched again, so the database is
 * rebuilt whenever its schema changes. The accessors return the types DatabaseModule hands out.
 */
@Database(
    entities = [
        AccountEntity::class, BuyerEntity::class, CarrierEntity::class, CategoryEntity::class,
        CommodityEntity::class, CustomerEntity::class, DeviceStationBindingEntity::class,
        ItemEntity::class, LocationEntity::class, PackageEntity::class, PaymentEntity::class,
        PictureEntity::class, PriceListEntity::class, PriceListItemEntity::class,
        PriceTierEntity::class, PriceVariableEntity::class, QuickWordEntity::class,
        ReconciliationEntity::class, ShipmentEntity::class, SyncEntity::class,
        TicketAuditEntity::class, TicketEntity::class, TillCountEntity::class,
        TillMovementEntity::class, TillSessionEntity::class, TillStationEntity::class,
        UserEntity::class, UserRoleEntity::class, VehicleEntity::class,
    ],
    version = 2,
)
/**
 * Abstract so the implementation can supply the DAOs. CacheDatabase_Impl extends it, overrides
 * every accessor below and opens at version 2 to match the annotation.
 */
abstract class CacheDatabase : RoomDatabase() {
    /**
     * CacheDatabase_Impl answers with an AccountDaoImpl behind the CacheRootDao type.
     */
    abstract fun accountDao(): CacheRootDao

    /**
     * Backed by ShipmentDaoImpl in CacheDatabase_Impl.
     */
    abstract fun shipmentDao(): ShipmentDao

    /**
     * Backed by BuyerDaoImpl behind the CacheHandleDao type.
     */
    abstract fun buyerDao(): CacheHandleDao

    /**
     * Backed by CarrierDaoImpl behind the CacheQueryDao type.
     */
    abstract fun carrierDao(): CacheQueryDao

    /**
     * Backed by CategoryDaoImpl behind the CacheZoneDao type.
     */
    abstract fun categoryDao(): CacheZoneDao

    /**
     * Backed by the class named CommodityDao, behind the CacheKeyDao type.
     */
    abstract fun commodityDao(): CacheKeyDao

    /**
     * Backed by CustomerDaoImpl behind the CacheAdDao type.
     */
    abstract fun customerDao(): CacheAdDao

    abstract fun itemDao(): CacheItemDao

    /**
     * Backed by LocationDaoImpl behind the CacheBlobDao type.
     */
    abstract fun locationDao(): CacheBlobDao

    /**
     * Backed by PackageDaoImpl; CacheBucketDao is also the type PackageCommodityReader reads
     * packages through.
     */
    abstract fun packageDao(): CacheBucketDao

    abstract fun paymentDao(): PaymentDao

    abstract fun pictureDao(): PictureDao

    /**
     * Backed by PriceListCacheQueries.
     */
    abstract fun priceListDao(): PriceListDao

    abstract fun priceVariableDao(): PriceVariableDao

    /**
     * Backed by CacheDao_Impl.
     */
    abstract fun quickWordDao(): QuickWordDao

    abstract fun reconciliationDao(): ReconciliationDao

    /**
     * The three sync-cursor helpers below all go through this DAO.
     */
    abstract fun syncDao(): SyncDao

    abstract fun ticketDao(): TicketDao

    abstract fun ticketAuditDao(): TicketAuditDao

    abstract fun tillStationDao(): TillStationDao

    /**
     * Rows that bind a device to a till station, backed by DeviceStationBindingDaoImpl behind the
     * CacheAssetDao type.
     */
    abstract fun deviceStationBindingDao(): CacheAssetDao

    abstract fun tillSessionDao(): TillSessionDao

    abstract fun tillMovementDao(): TillMovementDao

    abstract fun tillCountDao(): TillCountDao

    abstract fun userDao(): UserDao

    abstract fun userRoleDao(): UserRoleDao

    /**
     * Backed by VehicleDaoImpl behind the VehicleDao2 type.
     */
    abstract fun vehicleDao(): VehicleDao2

    /** The saved sync cursor of one table for one account, through the sync DAO. */
    suspend fun getSyncEntity(accountId: Uuid, tableName: String): SyncEntity? =
        syncDao().findSyncEntity(AccountId(accountId), tableName)

    /**
     * The sync table's key (table_name, account_id) allows at most one cursor per table and
     * account.
     */
    suspend fun saveSyncEntity(entity: SyncEntity) = syncDao().upsert(entity)

    /** The account's saved sync cursors: one per table, with when that table last synced. */
    fun observeSyncItems(accountId: Uuid): Flow<List<SyncEntity>> =
        syncDao().observeSyncEntities(AccountId(accountId))
}
