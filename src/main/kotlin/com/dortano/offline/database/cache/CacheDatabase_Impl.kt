/*
 * Supplies the concrete Room database behind CacheDatabase. Its open delegate creates all 29
 * tables from CREATE_STATEMENTS, records the identity hash, drops tables by name and starts the
 * invalidation tracker on each open. Every DAO accessor returns a lazily built implementation that
 * is handed this database, so each DAO is made on first use and then shared. TABLES and
 * CREATE_STATEMENTS in the companion drive creation, dropping, clearing and change tracking. A new
 * table therefore has to be added to both lists and to the entities of CacheDatabase's annotation
 * together.
 */
package com.dortano.offline.database.cache

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.dortano.offline.database.cache.dao.CacheAdDao
import com.dortano.offline.database.cache.dao.CacheAssetDao
import com.dortano.offline.database.cache.dao.CacheDao_Impl
import com.dortano.offline.database.cache.dao.CacheBlobDao
import com.dortano.offline.database.cache.dao.CacheBucketDao
import com.dortano.offline.database.cache.dao.CacheHandleDao
import com.dortano.offline.database.cache.dao.CacheItemDao
import com.dortano.offline.database.cache.dao.CacheKeyDao
import com.dortano.offline.database.cache.dao.CacheQueryDao
import com.dortano.offline.database.cache.dao.CacheRootDao
import com.dortano.offline.database.cache.dao.CacheZoneDao
import com.dortano.offline.database.cache.dao.CategoryDaoImpl
import com.dortano.offline.database.cache.dao.CommodityDao
import com.dortano.offline.database.cache.dao.DeviceStationBindingDaoImpl
import com.dortano.offline.database.cache.dao.ItemDaoImpl
import com.dortano.offline.database.cache.dao.PackageDaoImpl
import com.dortano.offline.database.cache.dao.PaymentDao
import com.dortano.offline.database.cache.dao.PaymentDaoImpl
import com.dortano.offline.database.cache.dao.PictureDao
import com.dortano.offline.database.cache.dao.PictureDaoImpl
import com.dortano.offline.database.cache.dao.PriceListCacheQueries
import com.dortano.offline.database.cache.dao.PriceListDao
import com.dortano.offline.database.cache.dao.PriceVariableDao
import com.dortano.offline.database.cache.dao.PriceVariableDaoImpl
import com.dortano.offline.database.cache.dao.QuickWordDao
import com.dortano.offline.database.cache.dao.ReconciliationDao
import com.dortano.offline.database.cache.dao.ReconciliationDaoImpl
import com.dortano.offline.database.cache.dao.ShipmentDao
import com.dortano.offline.database.cache.dao.ShipmentDaoImpl
import com.dortano.offline.database.cache.dao.SyncDao
import com.dortano.offline.database.cache.dao.SyncDaoImpl
import com.dortano.offline.database.cache.dao.TicketAuditDao
import com.dortano.offline.database.cache.dao.TicketAuditDaoImpl
import com.dortano.offline.database.cache.dao.TicketDao
import com.dortano.offline.database.cache.dao.TicketDao_Impl
import com.dortano.offline.database.cache.dao.TillCountDao
import com.dortano.offline.database.cache.dao.TillCountDaoImpl
import com.dortano.offline.database.cache.dao.TillMovementDao
import com.dortano.offline.database.cache.dao.TillMovementDaoImpl
import com.dortano.offline.database.cache.dao.TillSessionDao
import com.dortano.offline.database.cache.dao.TillSessionDaoImpl
import com.dortano.offline.database.cache.dao.TillStationDao
import com.dortano.offline.database.cache.dao.UserDao
import com.dortano.offline.database.cache.dao.UserDaoImpl
import com.dortano.offline.database.cache.dao.UserRoleDao
import com.dortano.offline.database.cache.dao.UserRoleDaoImpl
import com.dortano.offline.database.cache.dao.VehicleDao2
import kotlin.reflect.KClass

/**
 * Written by hand in the shape Room's processor gives: creates the tables, tells the invalidation
 * tracker which tables the DAOs observe, and hands out the project's DAO implementations.
 */
@Suppress("RedundantVisibilityModifier")
public class CacheDatabase_Impl : CacheDatabase() {
  /**
   * Each DAO holder is a Kotlin lazy, built once on first access. The default lazy is
   * synchronized, so concurrent first calls still share one instance.
   */
  private val _categoryDao: Lazy<CacheZoneDao> = lazy { CategoryDaoImpl(this) }

  /**
   * The class named CommodityDao is the implementation behind the CacheKeyDao type.
   */
  private val _commodityDao: Lazy<CacheKeyDao> = lazy { CommodityDao(this) }

  private val _shipmentDao: Lazy<ShipmentDao> = lazy { ShipmentDaoImpl(this) }

  private val _itemDao: Lazy<CacheItemDao> = lazy { ItemDaoImpl(this) }

  /**
   * PackageDaoImpl backs CacheBucketDao, the type PackageCommodityReader reads cached packages
   * through.
   */
  private val _packageDao: Lazy<CacheBucketDao> = lazy { PackageDaoImpl(this) }

  private val _paymentDao: Lazy<PaymentDao> = lazy { PaymentDaoImpl(this) }

  private val _pictureDao: Lazy<PictureDao> = lazy { PictureDaoImpl(this) }

  private val _priceVariableDao: Lazy<PriceVariableDao> = lazy { PriceVariableDaoImpl(this) }

  private val _reconciliationDao: Lazy<ReconciliationDao> = lazy { ReconciliationDaoImpl(this) }

  /**
   * SyncDaoImpl backs the sync-cursor helpers defined on CacheDatabase.
   */
  private val _syncDao: Lazy<SyncDao> = lazy { SyncDaoImpl(this) }

  private val _ticketAuditDao: Lazy<TicketAuditDao> = lazy { TicketAuditDaoImpl(this) }

  private val _tillCountDao: Lazy<TillCountDao> = lazy { TillCountDaoImpl(this) }

  private val _tillMovementDao: Lazy<TillMovementDao> = lazy { TillMovementDaoImpl(this) }

  private val _tillSessionDao: Lazy<TillSessionDao> = lazy { TillSessionDaoImpl(this) }

  private val _userDao: Lazy<UserDao> = lazy { UserDaoImpl(this) }

  private val _userRoleDao: Lazy<UserRoleDao> = lazy { UserRoleDaoImpl(this) }

  /**
   * The device-to-station binding DAO is typed as CacheAssetDao.
   */
  private val _deviceStationBindingDao: Lazy<CacheAssetDao> = lazy { DeviceStationBindingDaoImpl(this) }

  /**
   * Builds the delegate Room uses while opening the file. The 2 matches the version in
   * CacheDatabase's annotation, and the same hash is given as both identity and legacy hash.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, IDENTITY_HASH, IDENTITY_HASH) {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        // Creates the tables in list order. IF NOT EXISTS leaves any table already present
        // untouched.
        for (statement in CREATE_STATEMENTS) {
          connection.execSQL(statement)
        }
        // Room's bookkeeping table, created after the entity tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash in the one row with id 42; OR REPLACE overwrites any hash
        // already there.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      // Drops the 29 tables named in TABLES. room_master_table is not in that list, so it is not
      // dropped here.
      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        for (table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$table`")
        }
      }

      // Nothing runs after the tables are created.
      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on every open, so observed queries learn about writes made through
      // this database.
      public override suspend fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before a migration; none of the tables created
      // here is an FTS table.
      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is done after a migration.
      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Answers valid without reading the file's columns, so a column that differs from
      // CREATE_STATEMENTS is not reported when the database opens.
      public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * The tracker knows only the tables named in TABLES, so that list must stay in step with
   * CREATE_STATEMENTS.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty, because no table here has FTS shadow tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty, because the schema declares no views.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  /**
   * Deletes the rows of every table in TABLES. The false says no table uses foreign keys, which
   * holds for every CREATE statement here.
   */
  public override suspend fun clearAllTables() {
    performClear(this, false, *TABLES)
  }

  /**
   * No column type converters are declared for this database.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  /**
   * No auto-migrations, so no version step is supplied here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * Declared among the accessors, but like the other holders it runs its lambda only when
   * accountDao is first called.
   */
  private val _accountDao: Lazy<CacheRootDao> = lazy { com.dortano.offline.database.cache.dao.AccountDaoImpl(this) }

  /**
   * Returns AccountDaoImpl behind the CacheRootDao type.
   */
  public override fun accountDao(): CacheRootDao = _accountDao.value

  public override fun shipmentDao(): ShipmentDao = _shipmentDao.value

  /**
   * BuyerDaoImpl backs the CacheHandleDao type.
   */
  private val _buyerDao: Lazy<CacheHandleDao> = lazy { com.dortano.offline.database.cache.dao.BuyerDaoImpl(this) }

  public override fun buyerDao(): CacheHandleDao = _buyerDao.value

  /**
   * CarrierDaoImpl backs the CacheQueryDao type.
   */
  private val _carrierDao: Lazy<CacheQueryDao> = lazy { com.dortano.offline.database.cache.dao.CarrierDaoImpl(this) }

  public override fun carrierDao(): CacheQueryDao = _carrierDao.value

  public override fun categoryDao(): CacheZoneDao = _categoryDao.value

  public override fun commodityDao(): CacheKeyDao = _commodityDao.value

  /**
   * CustomerDaoImpl backs the CacheAdDao type.
   */
  private val _customerDao: Lazy<CacheAdDao> = lazy { com.dortano.offline.database.cache.dao.CustomerDaoImpl(this) }

  public override fun customerDao(): CacheAdDao = _customerDao.value

  public override fun itemDao(): CacheItemDao = _itemDao.value

  /**
   * LocationDaoImpl backs the CacheBlobDao type.
   */
  private val _locationDao: Lazy<CacheBlobDao> = lazy { com.dortano.offline.database.cache.dao.LocationDaoImpl(this) }

  public override fun locationDao(): CacheBlobDao = _locationDao.value

  public override fun packageDao(): CacheBucketDao = _packageDao.value

  public override fun paymentDao(): PaymentDao = _paymentDao.value

  public override fun pictureDao(): PictureDao = _pictureDao.value

  /**
   * PriceListCacheQueries is the implementation behind PriceListDao.
   */
  private val _priceListDao: Lazy<PriceListDao> = lazy { PriceListCacheQueries(this) }

  public override fun priceListDao(): PriceListDao = _priceListDao.value

  public override fun priceVariableDao(): PriceVariableDao = _priceVariableDao.value

  /**
   * CacheDao_Impl is the implementation behind QuickWordDao.
   */
  private val _quickWordDao: Lazy<QuickWordDao> = lazy { CacheDao_Impl(this) }

  public override fun quickWordDao(): QuickWordDao = _quickWordDao.value

  public override fun reconciliationDao(): ReconciliationDao = _reconciliationDao.value

  public override fun syncDao(): SyncDao = _syncDao.value

  /**
   * TicketDao_Impl backs TicketDao.
   */
  private val _ticketDao: Lazy<TicketDao> = lazy { TicketDao_Impl(this) }

  public override fun ticketDao(): TicketDao = _ticketDao.value

  public override fun ticketAuditDao(): TicketAuditDao = _ticketAuditDao.value

  /**
   * TillStationDaoImpl backs TillStationDao.
   */
  private val _tillStationDao: Lazy<TillStationDao> = lazy { com.dortano.offline.database.cache.dao.TillStationDaoImpl(this) }

  public override fun tillStationDao(): TillStationDao = _tillStationDao.value

  public override fun deviceStationBindingDao(): CacheAssetDao = _deviceStationBindingDao.value

  public override fun tillSessionDao(): TillSessionDao = _tillSessionDao.value

  public override fun tillMovementDao(): TillMovementDao = _tillMovementDao.value

  public override fun tillCountDao(): TillCountDao = _tillCountDao.value

  public override fun userDao(): UserDao = _userDao.value

  public override fun userRoleDao(): UserRoleDao = _userRoleDao.value

  /**
   * VehicleDaoImpl backs the VehicleDao2 type.
   */
  private val _vehicleDao: Lazy<VehicleDao2> = lazy { com.dortano.offline.database.cache.dao.VehicleDaoImpl(this) }

  public override fun vehicleDao(): VehicleDao2 = _vehicleDao.value

  /**
   * Private constants shared by table creation, dropping, clearing and change tracking.
   */
  private companion object {
    /**
     * The one constant is passed to the open delegate and written into room_master_table, so those
     * two always agree.
     */
    const val IDENTITY_HASH: String = "0b7d3e5a9c214f68a1e2d4c6b8f07a93"

    /**
     * 29 names, one for each CREATE statement and each entity class. The drop statement quotes
     * each name in backticks, as the CREATE statements do.
     */
    val TABLES: Array<String> = arrayOf("account", "buyer", "carrier", "category", "commodity",
        "customer", "device_station_binding", "item", "location", "package", "payment", "picture",
        "price_list", "price_list_item", "price_tier", "price_variable", "quick_word",
        "reconciliation", "shipment", "sync", "ticket", "ticket_audit", "till_count",
        "till_movement", "till_session", "till_station", "user", "user_role", "vehicle")

    /**
     * The schema of every cached table: ids and timestamps are TEXT, and flags and amounts are
     * INTEGER; no table declares foreign keys or extra indexes. picture is keyed by three columns,
     * and price_tier, sync and user_role by two. For example, sync's (table_name, account_id) key
     * leaves one cursor per table per account, and price_tier allows one band per price list item
     * for each min_weight.
     */
    val CREATE_STATEMENTS: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `account` (`id` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `address1` TEXT, `address2` TEXT, `town` TEXT, `region` TEXT, `postcode` TEXT, `country` TEXT, `created_at` TEXT NOT NULL, `email` TEXT, `name` TEXT NOT NULL, `phone_number` TEXT, `rounding_increment` INTEGER, `signature_message` TEXT, `unit` TEXT NOT NULL, `currency` TEXT NOT NULL, `leads_username` TEXT, `leads_password` TEXT, `leads_store_id` INTEGER, `leads_auto_submit` INTEGER NOT NULL, `cash_drawer_enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `buyer` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `account_number` TEXT, `tax_id` TEXT, `address1` TEXT, `address2` TEXT, `town` TEXT, `region` TEXT, `postcode` TEXT, `country` TEXT, `phone_number` TEXT, `email` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `carrier` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `account_number` TEXT, `tax_id` TEXT, `address1` TEXT, `address2` TEXT, `town` TEXT, `region` TEXT, `postcode` TEXT, `country` TEXT, `phone_number` TEXT, `email` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `category` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `text_color` TEXT, `background_color` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `commodity` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `button_name` TEXT, `category_id` TEXT NOT NULL, `unit_of_measure` TEXT NOT NULL, `is_vehicle` INTEGER NOT NULL, `text_color` TEXT, `background_color` TEXT, `purchasable` INTEGER NOT NULL, `sellable` INTEGER NOT NULL, `public_price` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `customer` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `family_name` TEXT, `given_names` TEXT, `license_number` TEXT, `address1` TEXT, `address2` TEXT, `town` TEXT, `region` TEXT, `postcode` TEXT, `country` TEXT, `phone_number` TEXT, `email` TEXT, `banned` INTEGER NOT NULL, `price_list_id` TEXT, `created_at` TEXT NOT NULL, `date_of_birth` TEXT, `license_exp_date` TEXT, `company_name` TEXT, `account_number` TEXT, `tax_id` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `device_station_binding` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `station_id` TEXT NOT NULL, `created_at` TEXT NOT NULL, `modified_at` TEXT NOT NULL, `deleted_at` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `item` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `ticket_id` TEXT NOT NULL, `commodity_id` TEXT, `gross` INTEGER, `tare` INTEGER, `price` INTEGER, `pricing_unit` TEXT, `deduction` INTEGER, `contaminationPercentage` INTEGER, `charge` INTEGER, `notes` TEXT, `reconciliation_id` TEXT, `created_at` TEXT NOT NULL, `created_by` TEXT NOT NULL, `is_manual_price` INTEGER NOT NULL, `amount` INTEGER, `item_type` TEXT NOT NULL, `updated_at` TEXT, `updated_by_user_id` TEXT, `currency` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `location` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `address1` TEXT, `address2` TEXT, `town` TEXT, `region` TEXT, `postcode` TEXT, `country` TEXT, `phone_number` TEXT, `email` TEXT, `default_price_list_id` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `package` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `commodity_id` TEXT, `unit_of_measure` TEXT NOT NULL, `gross` INTEGER, `tare` INTEGER, `notes` TEXT, `package_type` TEXT, `created_at` TEXT NOT NULL, `created_by` TEXT NOT NULL, `reconciliation_id` TEXT, `shipment_id` TEXT, `status` TEXT NOT NULL, `parent_id` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `payment` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `ticket_id` TEXT NOT NULL, `payment_type` TEXT NOT NULL, `amount` INTEGER NOT NULL, `reference_number` TEXT, `void` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `created_by` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `picture` (`account_id` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `label` TEXT NOT NULL, `entity_path` TEXT NOT NULL, `modified_at` TEXT NOT NULL, `local_path` TEXT, PRIMARY KEY(`entity_id`, `label`, `entity_path`))",
        "CREATE TABLE IF NOT EXISTS `price_list` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_default` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `price_list_item` (`id` TEXT NOT NULL, `price_list_id` TEXT NOT NULL, `commodity_id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `effective_date` TEXT NOT NULL, `pricing_unit` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `price_tier` (`price_list_item_id` TEXT NOT NULL, `min_weight` INTEGER NOT NULL, `max_weight` INTEGER, `formula_json` TEXT NOT NULL, PRIMARY KEY(`price_list_item_id`, `min_weight`))",
        "CREATE TABLE IF NOT EXISTS `price_variable` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `variable_name` TEXT NOT NULL, `current_value` INTEGER NOT NULL, `description` TEXT NOT NULL, `effective_date` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `created_at` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `quick_word` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `location_id` TEXT NOT NULL, `rank` TEXT NOT NULL, `value` TEXT NOT NULL, `text_color` TEXT, `background_color` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `reconciliation` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `commodity_id` TEXT NOT NULL, `amount` INTEGER NOT NULL, `adjustment` INTEGER NOT NULL, `notes` TEXT, `created_at` TEXT NOT NULL, `created_by` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `shipment` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `created_at` TEXT NOT NULL, `shipping_date` TEXT, `due_date` TEXT, `carrier_id` TEXT, `buyer_id` TEXT, `status` TEXT NOT NULL, `seal_number` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `sync` (`table_name` TEXT NOT NULL, `account_id` TEXT NOT NULL, `timestamp` TEXT, `last_id` TEXT, `completed_at` TEXT, PRIMARY KEY(`table_name`, `account_id`))",
        "CREATE TABLE IF NOT EXISTS `ticket` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `location_id` TEXT NOT NULL, `serial_number` INTEGER, `tentative_serial_number` INTEGER, `currency` TEXT NOT NULL, `status` TEXT NOT NULL, `description` TEXT, `vendor_id` TEXT, `driver_id` TEXT, `vehicle_id` TEXT, `price_list_id` TEXT, `created_at` TEXT NOT NULL, `modified_at` TEXT NOT NULL, `active_device_id` TEXT, `deleted_at` TEXT, `replaced_by_ticket_id` TEXT, `restored_at` TEXT, `restored_from_ticket_id` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `ticket_audit` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `ticket_id` TEXT NOT NULL, `reason` TEXT NOT NULL, `note` TEXT, `resolved` INTEGER NOT NULL, `resolved_by` TEXT, `resolved_at` TEXT, `created_by_user_id` TEXT NOT NULL, `created_at` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `till_count` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `kind` TEXT NOT NULL, `denominations` TEXT NOT NULL, `total` INTEGER NOT NULL, `counted_by` TEXT NOT NULL, `counted_at` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `till_movement` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `type` TEXT NOT NULL, `amount` INTEGER NOT NULL, `ticket_id` TEXT, `note` TEXT, `created_at` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `till_session` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `station_id` TEXT NOT NULL, `user_id` TEXT, `opened_by` TEXT NOT NULL, `closed_by` TEXT, `opening_float` INTEGER NOT NULL, `closing_actual` INTEGER, `closing_expected` INTEGER, `variance` INTEGER, `opened_at` TEXT NOT NULL, `closed_at` TEXT, `note` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `till_station` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `location_id` TEXT, `name` TEXT NOT NULL, `ownership_mode` TEXT NOT NULL, `opens_drawer` INTEGER NOT NULL, `low_balance_threshold` INTEGER, `is_active` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `modified_at` TEXT NOT NULL, `deleted_at` TEXT, `shared` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `user` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `email` TEXT NOT NULL, `name` TEXT NOT NULL, `weighmaster_license` TEXT, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `user_role` (`user_id` TEXT NOT NULL, `role_id` TEXT NOT NULL, `account_id` TEXT NOT NULL, PRIMARY KEY(`user_id`, `role_id`))",
        "CREATE TABLE IF NOT EXISTS `vehicle` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `customer_id` TEXT, `plate_number` TEXT, `plate_state` TEXT, `make` TEXT, `model` TEXT, `color` TEXT, `year` INTEGER, `vin` TEXT, `description` TEXT, PRIMARY KEY(`id`))",
    )
  }
}
