/*
 * Stores and reads shipment rows in SQLite through Room, converting each value to and from text
 * with one shared TypeConverters instance. Writes go through three adapters that bind the same
 * nine columns in the same slot order. They differ only in their conflict rule and, for update, in
 * a tenth slot that fills the WHERE clause. observeItems, observeLinked, observeItem and
 * observeByOwner each step their rows once to collect shipment, carrier and buyer keys, rewind,
 * fill those keys with the load helpers, and then step again to build ShipmentWithRelations
 * values. loadPackages repeats the same two-pass pattern one level down, filling commodities and
 * pictures before it builds each PackageWithDetails, while the two remaining observe methods hand
 * their SQL to a ShipmentListQuery.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.room3.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Every method works on a connection that Room passes into its block, so the instance keeps no
 * per-query state. Its only fields are the converter instance and the three statement adapters,
 * and all of them are created once when the DAO is constructed and then reused by every call.
 */
public class ShipmentDaoImpl(
  private val `__db`: RoomDatabase,
) : ShipmentDao {
  /**
   * A single converter instance serves every bind and read in this class, so text written here is
   * parsed back by the same converter.
   */
  private val __converters: TypeConverters = TypeConverters()
  /**
   * Returns __converters itself rather than a new TypeConverters, so module code that converts
   * values with this property uses the same instance that binds and reads every column here.
   */
  internal val converters: TypeConverters get() = __converters

  /**
   * Used by insertAll and replace: a row whose id already exists is replaced with the new values
   * rather than rejected.
   */
  private val __insertAdapterOfShipmentEntity: EntityInsertAdapter<ShipmentEntity> = object : EntityInsertAdapter<ShipmentEntity>() {
    // The column list sets the slot numbers that bind uses: id is slot 1, account_id slot 2, and
    // so on up to seal_number at slot 9. Adding or reordering a column in this list means
    // renumbering every bindText and bindNull call below, and the same lists in the other two
    // adapters.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shipment` (`id`,`account_id`,`created_at`,`shipping_date`,`due_date`,`carrier_id`,`buyer_id`,`status`,`seal_number`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Fills the nine slots for one entity. Each column follows one shape: convert the value to
    // text, then bind NULL when the text is null and bind the text otherwise. Every slot is bound
    // for each entity.
    protected override fun bind(statement: SQLiteStatement, entity: ShipmentEntity) {
      // A null uuid inside ShipmentId throws IllegalStateException here, before the column's NOT
      // NULL constraint could reject it.
      val _tmpValue: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ShipmentId' to a NOT NULL column." }
      // The id becomes text through uuidToString. The read paths turn it back with stringToUuid,
      // and the relation maps key on this exact text, so both directions must agree on one format.
      // If the converter returned null, slot 1 would be bound as SQL NULL.
      val _tmp: String? = __converters.uuidToString(_tmpValue)
      if (_tmp == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmp)
      }
      // The account id goes through the same non-null check and converter as the shipment id. A
      // null uuid stops the bind with IllegalStateException before this entity's statement is
      // stepped.
      val _tmpValue_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmp_1: String? = __converters.uuidToString(_tmpValue_1)
      if (_tmp_1 == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmp_1)
      }
      // created_at is stored as the text that instantToString produces. Every shipment read path
      // parses it back with stringToInstant followed by !!, so stored text that parses to null
      // makes the whole read fail.
      val _tmp_2: String? = __converters.instantToString(entity.createdAt)
      if (_tmp_2 == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp_2)
      }
      // Both dates use localDateToString. The list queries sort on the stored shipping_date text,
      // so their order is the string order of whatever this converter writes.
      val _tmp_3: String? = __converters.localDateToString(entity.shippingDate)
      if (_tmp_3 == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp_3)
      }
      val _tmp_4: String? = __converters.localDateToString(entity.dueDate)
      if (_tmp_4 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmp_4)
      }
      // A missing carrier or buyer is stored as SQL NULL, and the read paths map NULL back to a
      // null id.
      val _tmpCarrierId: CarrierId? = entity.carrierId
      // The safe call skips the converter when there is no carrier, so in this bind uuidToString
      // is only given a real Uuid.
      val _tmpValue_2: Uuid? = _tmpCarrierId?.uuid
      val _tmp_5: String? = if (_tmpValue_2 == null) null else __converters.uuidToString(_tmpValue_2)
      if (_tmp_5 == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmp_5)
      }
      val _tmpBuyerId: BuyerId? = entity.buyerId
      // Buyer follows the same pattern as carrier: a null BuyerId or a null uuid inside it both
      // end as SQL NULL in slot 7.
      val _tmpValue_3: Uuid? = _tmpBuyerId?.uuid
      val _tmp_6: String? = if (_tmpValue_3 == null) null else __converters.uuidToString(_tmpValue_3)
      if (_tmp_6 == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmp_6)
      }
      // The status is stored as the enum name, and toShipmentStatus must accept every string
      // toStatusString can produce.
      statement.bindText(8, toStatusString(entity.status))
      // The seal number is bound without any converter. Null becomes SQL NULL, and any other
      // string is stored unchanged.
      val _tmpSealNumber: String? = entity.sealNumber
      if (_tmpSealNumber == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSealNumber)
      }
    }
  }

  /**
   * Used only by insert: a duplicate id aborts the statement, and the error reaches the caller
   * instead of overwriting the existing row.
   */
  private val __insertAdapterOfShipmentEntity_1: EntityInsertAdapter<ShipmentEntity> = object : EntityInsertAdapter<ShipmentEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `shipment` (`id`,`account_id`,`created_at`,`shipping_date`,`due_date`,`carrier_id`,`buyer_id`,`status`,`seal_number`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Binds the same nine slots in the same order as the OR REPLACE adapter above and the update
    // adapter below. A change to one bind body has to be made in all three, or the three
    // statements would store different text for the same entity.
    protected override fun bind(statement: SQLiteStatement, entity: ShipmentEntity) {
      val _tmpValue: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ShipmentId' to a NOT NULL column." }
      val _tmp: String? = __converters.uuidToString(_tmpValue)
      if (_tmp == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmp)
      }
      val _tmpValue_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmp_1: String? = __converters.uuidToString(_tmpValue_1)
      if (_tmp_1 == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmp_1)
      }
      val _tmp_2: String? = __converters.instantToString(entity.createdAt)
      if (_tmp_2 == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp_2)
      }
      val _tmp_3: String? = __converters.localDateToString(entity.shippingDate)
      if (_tmp_3 == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp_3)
      }
      val _tmp_4: String? = __converters.localDateToString(entity.dueDate)
      if (_tmp_4 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmp_4)
      }
      val _tmpCarrierId: CarrierId? = entity.carrierId
      val _tmpValue_2: Uuid? = _tmpCarrierId?.uuid
      val _tmp_5: String? = if (_tmpValue_2 == null) null else __converters.uuidToString(_tmpValue_2)
      if (_tmp_5 == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmp_5)
      }
      val _tmpBuyerId: BuyerId? = entity.buyerId
      val _tmpValue_3: Uuid? = _tmpBuyerId?.uuid
      val _tmp_6: String? = if (_tmpValue_3 == null) null else __converters.uuidToString(_tmpValue_3)
      if (_tmp_6 == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmp_6)
      }
      // Status is written with toStatusString here as well, so a row stored through either insert
      // adapter reads back through toShipmentStatus in the same way.
      statement.bindText(8, toStatusString(entity.status))
      val _tmpSealNumber: String? = entity.sealNumber
      if (_tmpSealNumber == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSealNumber)
      }
    }
  }

  /**
   * The id is bound twice, once in the SET list (slot 1) and once in the WHERE clause (slot 10). A
   * row whose id is not already stored matches nothing and changes nothing.
   */
  private val __updateAdapterOfShipmentEntity: EntityDeleteOrUpdateAdapter<ShipmentEntity> = object : EntityDeleteOrUpdateAdapter<ShipmentEntity>() {
    // With OR ABORT, a constraint failure undoes only this statement and raises an error to the
    // caller. Slot 1 and slot 10 both come from entity.id, so the SET list writes the same id back
    // and the key of the row does not change.
    protected override fun createQuery(): String = "UPDATE OR ABORT `shipment` SET `id` = ?,`account_id` = ?,`created_at` = ?,`shipping_date` = ?,`due_date` = ?,`carrier_id` = ?,`buyer_id` = ?,`status` = ?,`seal_number` = ? WHERE `id` = ?"

    // Binds slots 1 to 9 exactly as the insert adapters do, then adds slot 10 for the WHERE
    // clause. A null uuid in the id or account id throws before the statement runs.
    protected override fun bind(statement: SQLiteStatement, entity: ShipmentEntity) {
      val _tmpValue: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ShipmentId' to a NOT NULL column." }
      val _tmp: String? = __converters.uuidToString(_tmpValue)
      if (_tmp == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmp)
      }
      val _tmpValue_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmp_1: String? = __converters.uuidToString(_tmpValue_1)
      if (_tmp_1 == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmp_1)
      }
      val _tmp_2: String? = __converters.instantToString(entity.createdAt)
      if (_tmp_2 == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp_2)
      }
      val _tmp_3: String? = __converters.localDateToString(entity.shippingDate)
      if (_tmp_3 == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp_3)
      }
      val _tmp_4: String? = __converters.localDateToString(entity.dueDate)
      if (_tmp_4 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmp_4)
      }
      val _tmpCarrierId: CarrierId? = entity.carrierId
      val _tmpValue_2: Uuid? = _tmpCarrierId?.uuid
      val _tmp_5: String? = if (_tmpValue_2 == null) null else __converters.uuidToString(_tmpValue_2)
      if (_tmp_5 == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmp_5)
      }
      val _tmpBuyerId: BuyerId? = entity.buyerId
      val _tmpValue_3: Uuid? = _tmpBuyerId?.uuid
      val _tmp_6: String? = if (_tmpValue_3 == null) null else __converters.uuidToString(_tmpValue_3)
      if (_tmp_6 == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmp_6)
      }
      statement.bindText(8, toStatusString(entity.status))
      val _tmpSealNumber: String? = entity.sealNumber
      if (_tmpSealNumber == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSealNumber)
      }
      // Slot 10 must carry the same id as slot 1 so the WHERE clause finds the row being
      // rewritten.
      val _tmpValue_4: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ShipmentId' to a NOT NULL column." }
      val _tmp_7: String? = __converters.uuidToString(_tmpValue_4)
      if (_tmp_7 == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmp_7)
      }
    }
  }

  /**
   * All entities are written on one writable connection inside a transaction. With OR REPLACE,
   * repeated ids in the list leave the last one stored.
   */
  public override suspend fun insertAll(entities: List<ShipmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShipmentEntity.insert(_connection, entities)
  }

  /**
   * Runs as a writable transaction. A duplicate id throws instead of replacing.
   */
  public override suspend fun insert(entity: ShipmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShipmentEntity_1.insert(_connection, entity)
  }

  /**
   * Runs as a writable transaction. The number of changed rows is not returned, so an update that
   * matches no row cannot be told apart from one that does.
   */
  public override suspend fun update(entity: ShipmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfShipmentEntity.handle(_connection, entity)
  }

  /**
   * Emits the shipments of one buyer, each with its packages, carrier and buyer. The flow
   * re-queries when any table listed below changes.
   */
  public override fun observeItems(buyerId: Uuid): Flow<List<ShipmentWithRelations>> {
    // The newline and indentation kept inside the string are whitespace that SQLite ignores. In
    // the ORDER BY, `shipping_date IS NULL` is 1 for undated rows, so sorting it DESC puts them
    // first, then later dates come before earlier ones, and created_at breaks ties. Example: rows
    // with shipping dates null, 2 and 5 come out in the order null, 5, 2.
    val _sql: String = """
        |
        |        SELECT * FROM shipment
        |        WHERE buyer_id = ?
        |        ORDER BY shipping_date IS NULL DESC, shipping_date DESC, created_at DESC
        |        
        """.trimMargin()
    // Related tables are observed as well as `shipment`, so an edit to a package, picture or
    // commodity re-emits the list even when no shipment row changed.
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    // The query runs as a read inside a transaction, so the main rows and the relation lookups see
    // one consistent snapshot.
    return createFlow(__db, true, _tableNames) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Everything after prepare sits inside this try, so the statement is closed even when a
      // converter, a !! or error() throws during either pass.
      try {
        // The query has a single placeholder, so slot 1 is the only slot bound.
        val _argIndex: Int = 1
        val _tmpValue: Uuid = buyerId
        // buyerId goes through uuidToString, the same converter the write adapters use for
        // buyer_id, so the comparison is made between texts in one format. If the converter
        // returned null, slot 1 would be NULL, `buyer_id = NULL` would never be true, and the list
        // would be empty.
        val _tmp: String? = __converters.uuidToString(_tmpValue)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Columns are found by name because SELECT * returns them in table order, which this query
        // does not set. A name that is missing from the result throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt, "shipping_date")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt, "carrier_id")
        val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt, "seal_number")
        // The three maps are keyed by raw column text, not by parsed ids, so the second pass must
        // look them up with getText on the same columns.
        val _collectionPackages: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf()
        val _collectionCarrier: MutableMap<String, CarrierEntity?> = mutableMapOf()
        val _collectionBuyer: MutableMap<String, BuyerEntity?> = mutableMapOf()
        // First pass collects the relation keys, the second one builds the results
        while (_stmt.step()) {
          // Every shipment id gets an empty package list up front, so the getValue lookup in the
          // second pass cannot miss, even for a shipment with no packages.
          val _key: String = _stmt.getText(_columnIndexOfId)
          // If an id appeared on two rows, containsKey would keep the first list, and both rows
          // would then share that one list.
          if (!_collectionPackages.containsKey(_key)) {
            _collectionPackages.put(_key, mutableListOf())
          }
          // A NULL carrier_id adds no key, so loadCarriers is only asked for ids that actually
          // occur in the result.
          val _key_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          if (_key_1 != null) {
            // The carrier key is registered with a null placeholder. If no carrier row matches, it
            // stays null and the shipment is returned without a carrier.
            _collectionCarrier.put(_key_1, null)
          }
          // Map keys are unique, so shipments that share a buyer add one key. Example: three
          // shipments with the same buyer_id give _collectionBuyer one key, and loadBuyers binds
          // one placeholder for them.
          val _key_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          if (_key_2 != null) {
            _collectionBuyer.put(_key_2, null)
          }
        }
        // The statement is rewound so the same bound query can be stepped again after the
        // relations are loaded.
        _stmt.reset()
        // Packages must be loaded before the second pass, because the lists taken from this map
        // there are the ones loadPackages fills.
        loadPackages(_connection, _collectionPackages)
        // Carriers and buyers fill separate maps and never read the package map, so their order
        // relative to each other and to loadPackages does not change the result. All three only
        // have to finish before the second pass reads the maps.
        loadCarriers(_connection, _collectionCarrier)
        loadBuyers(_connection, _collectionBuyer)
        // Results are appended in the order the second pass steps the rows, which is the ORDER BY
        // order of the query.
        val _result: MutableList<ShipmentWithRelations> = mutableListOf()
        while (_stmt.step()) {
          val _tmpShipment: ShipmentEntity
          val _tmpId: ShipmentId
          // The id, account and creation time columns are not checked for NULL. A NULL or
          // unparsable value in any of them throws here.
          val _tmp_1: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfId))!!
          _tmpId = ShipmentId(_tmp_1)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))!!
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpCreatedAt: Instant
          _tmpCreatedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))!!
          val _tmpShippingDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfShippingDate)) {
            _tmpShippingDate = null
          } else {
            // Unlike the id columns, the converter's result is assigned with no null check, so
            // whatever stringToLocalDate returns for non-NULL text becomes the shipping date.
            _tmpShippingDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfShippingDate))
          }
          val _tmpDueDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            // due_date follows the same rule as shipping_date: a NULL column gives null without
            // calling the converter.
            _tmpDueDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfDueDate))
          }
          val _tmpCarrierId: CarrierId?
          if (_stmt.isNull(_columnIndexOfCarrierId)) {
            _tmpCarrierId = null
          } else {
            val _tmp_3: Uuid?
            _tmp_3 = __converters.stringToUuid(_stmt.getText(_columnIndexOfCarrierId))
            if (_tmp_3 == null) {
              // A non-NULL column whose text the converter cannot turn into a Uuid fails the whole
              // query rather than yielding a null id.
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              // This branch is reached only for a non-NULL column that parsed, so _tmpCarrierId is
              // null exactly when carrier_id is NULL.
              _tmpCarrierId = CarrierId(_tmp_3)
            }
          }
          val _tmpBuyerId: BuyerId?
          if (_stmt.isNull(_columnIndexOfBuyerId)) {
            _tmpBuyerId = null
          } else {
            val _tmp_4: Uuid?
            _tmp_4 = __converters.stringToUuid(_stmt.getText(_columnIndexOfBuyerId))
            if (_tmp_4 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              // As with the carrier, the buyer id is null only when the buyer_id column is NULL,
              // and unparsable text fails the read.
              _tmpBuyerId = BuyerId(_tmp_4)
            }
          }
          val _tmpStatus: ShipmentStatus
          // An unknown status string throws IllegalArgumentException and fails the whole emission.
          _tmpStatus = toShipmentStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpSealNumber: String?
          if (_stmt.isNull(_columnIndexOfSealNumber)) {
            _tmpSealNumber = null
          } else {
            // seal_number is read as plain text, because neither the write side nor the read side
            // applies a converter to it.
            _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
          }
          // Arguments are positional and follow the ShipmentEntity parameter order. Swapping the
          // two LocalDate? arguments, or the two nullable id arguments of different types only if
          // they matched, would change meaning, so the order must track the constructor.
          _tmpShipment = ShipmentEntity(_tmpId,_tmpAccountId,_tmpCreatedAt,_tmpShippingDate,_tmpDueDate,_tmpCarrierId,_tmpBuyerId,_tmpStatus,_tmpSealNumber)
          // The package list is shared with the map, not copied, so it holds whatever loadPackages
          // added.
          val _tmpPackages: MutableList<PackageWithDetails> = _collectionPackages.getValue(_stmt.getText(_columnIndexOfId))
          // The carrier key is read from the row again instead of taken from _tmpCarrierId, so it
          // is the same raw text that the first pass put into the map.
          val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          // A missing key is stored with a null placeholder, so get returns null when no carrier
          // row matched.
          val _tmpCarrier: CarrierEntity? = if (_tmpKey_1 != null) _collectionCarrier.get(_tmpKey_1) else null
          val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          val _tmpBuyer: BuyerEntity? = if (_tmpKey_2 != null) _collectionBuyer.get(_tmpKey_2) else null
          // A shipment whose carrier or buyer row is missing is still included, with a null
          // relation, rather than being dropped from the list.
          _result.add(ShipmentWithRelations(_tmpShipment,_tmpPackages,_tmpCarrier,_tmpBuyer))
        }
        // The lambda's value is what createFlow emits. When no rows match, the flow emits an empty
        // list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as observeItems, but filtered by carrier_id. Shipments without a carrier never match,
   * because NULL does not equal the bound value.
   */
  public override fun observeLinked(carrierId: Uuid): Flow<List<ShipmentWithRelations>> {
    // Same ORDER BY as observeItems. Only the WHERE column differs, and it is compared with text
    // produced by the same uuidToString.
    val _sql: String = """
        |
        |        SELECT * FROM shipment
        |        WHERE carrier_id = ?
        |        ORDER BY shipping_date IS NULL DESC, shipping_date DESC, created_at DESC
        |        
        """.trimMargin()
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    // Read inside a transaction, and re-run when any of the same six tables as in observeItems
    // changes.
    return createFlow(__db, true, _tableNames) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        val _tmpValue: Uuid = carrierId
        // carrierId is converted with uuidToString so it matches the text that the write adapters
        // store in carrier_id.
        val _tmp: String? = __converters.uuidToString(_tmpValue)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt, "shipping_date")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt, "carrier_id")
        val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt, "seal_number")
        val _collectionPackages: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf()
        val _collectionCarrier: MutableMap<String, CarrierEntity?> = mutableMapOf()
        val _collectionBuyer: MutableMap<String, BuyerEntity?> = mutableMapOf()
        // First pass collects the relation keys, the second one builds the results
        while (_stmt.step()) {
          val _key: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionPackages.containsKey(_key)) {
            _collectionPackages.put(_key, mutableListOf())
          }
          val _key_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          if (_key_1 != null) {
            _collectionCarrier.put(_key_1, null)
          }
          val _key_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          if (_key_2 != null) {
            _collectionBuyer.put(_key_2, null)
          }
        }
        // Resetting the statement keeps its bound value in slot 1, so the second pass applies the
        // same carrier filter as the first.
        _stmt.reset()
        loadPackages(_connection, _collectionPackages)
        loadCarriers(_connection, _collectionCarrier)
        loadBuyers(_connection, _collectionBuyer)
        val _result: MutableList<ShipmentWithRelations> = mutableListOf()
        while (_stmt.step()) {
          val _tmpShipment: ShipmentEntity
          val _tmpId: ShipmentId
          val _tmp_1: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfId))!!
          _tmpId = ShipmentId(_tmp_1)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))!!
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpCreatedAt: Instant
          _tmpCreatedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))!!
          val _tmpShippingDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfShippingDate)) {
            _tmpShippingDate = null
          } else {
            _tmpShippingDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfShippingDate))
          }
          val _tmpDueDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfDueDate))
          }
          val _tmpCarrierId: CarrierId?
          if (_stmt.isNull(_columnIndexOfCarrierId)) {
            _tmpCarrierId = null
          } else {
            val _tmp_3: Uuid?
            _tmp_3 = __converters.stringToUuid(_stmt.getText(_columnIndexOfCarrierId))
            if (_tmp_3 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpCarrierId = CarrierId(_tmp_3)
            }
          }
          val _tmpBuyerId: BuyerId?
          if (_stmt.isNull(_columnIndexOfBuyerId)) {
            _tmpBuyerId = null
          } else {
            val _tmp_4: Uuid?
            _tmp_4 = __converters.stringToUuid(_stmt.getText(_columnIndexOfBuyerId))
            if (_tmp_4 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpBuyerId = BuyerId(_tmp_4)
            }
          }
          val _tmpStatus: ShipmentStatus
          _tmpStatus = toShipmentStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpSealNumber: String?
          if (_stmt.isNull(_columnIndexOfSealNumber)) {
            _tmpSealNumber = null
          } else {
            _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
          }
          _tmpShipment = ShipmentEntity(_tmpId,_tmpAccountId,_tmpCreatedAt,_tmpShippingDate,_tmpDueDate,_tmpCarrierId,_tmpBuyerId,_tmpStatus,_tmpSealNumber)
          // getValue cannot miss here, because the first pass added an entry for every id that
          // this pass reads.
          val _tmpPackages: MutableList<PackageWithDetails> = _collectionPackages.getValue(_stmt.getText(_columnIndexOfId))
          val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          val _tmpCarrier: CarrierEntity? = if (_tmpKey_1 != null) _collectionCarrier.get(_tmpKey_1) else null
          val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          val _tmpBuyer: BuyerEntity? = if (_tmpKey_2 != null) _collectionBuyer.get(_tmpKey_2) else null
          _result.add(ShipmentWithRelations(_tmpShipment,_tmpPackages,_tmpCarrier,_tmpBuyer))
        }
        // When no shipment has this carrier, the list is empty, and the load helpers returned at
        // once on their empty maps.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null when no shipment has this id, and emits again when any listed table changes.
   */
  public override fun observeItem(shipmentId: Uuid): Flow<ShipmentWithRelations?> {
    // There is no ORDER BY and no LIMIT. The match is on the id text produced by uuidToString from
    // shipmentId.
    val _sql: String = "SELECT * FROM shipment WHERE id = ?"
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    return createFlow(__db, true, _tableNames) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        val _tmpValue: Uuid = shipmentId
        val _tmp: String? = __converters.uuidToString(_tmpValue)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // The column lookups and relation maps are the same as in the list queries, even though a
        // single id is requested.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt, "shipping_date")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt, "carrier_id")
        val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt, "seal_number")
        val _collectionPackages: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf()
        val _collectionCarrier: MutableMap<String, CarrierEntity?> = mutableMapOf()
        val _collectionBuyer: MutableMap<String, BuyerEntity?> = mutableMapOf()
        // First pass collects the relation keys, the second one builds the result
        while (_stmt.step()) {
          val _key: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionPackages.containsKey(_key)) {
            _collectionPackages.put(_key, mutableListOf())
          }
          val _key_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          if (_key_1 != null) {
            _collectionCarrier.put(_key_1, null)
          }
          val _key_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          if (_key_2 != null) {
            _collectionBuyer.put(_key_2, null)
          }
        }
        // The first pass has already stepped past every matching row, so the statement must be
        // rewound before the single step below can read the row again.
        _stmt.reset()
        loadPackages(_connection, _collectionPackages)
        loadCarriers(_connection, _collectionCarrier)
        loadBuyers(_connection, _collectionBuyer)
        val _result: ShipmentWithRelations?
        if (_stmt.step()) {
          val _tmpShipment: ShipmentEntity
          val _tmpId: ShipmentId
          val _tmp_1: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfId))!!
          _tmpId = ShipmentId(_tmp_1)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))!!
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpCreatedAt: Instant
          _tmpCreatedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))!!
          val _tmpShippingDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfShippingDate)) {
            _tmpShippingDate = null
          } else {
            _tmpShippingDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfShippingDate))
          }
          val _tmpDueDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfDueDate))
          }
          val _tmpCarrierId: CarrierId?
          if (_stmt.isNull(_columnIndexOfCarrierId)) {
            _tmpCarrierId = null
          } else {
            val _tmp_3: Uuid?
            _tmp_3 = __converters.stringToUuid(_stmt.getText(_columnIndexOfCarrierId))
            if (_tmp_3 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpCarrierId = CarrierId(_tmp_3)
            }
          }
          val _tmpBuyerId: BuyerId?
          if (_stmt.isNull(_columnIndexOfBuyerId)) {
            _tmpBuyerId = null
          } else {
            val _tmp_4: Uuid?
            _tmp_4 = __converters.stringToUuid(_stmt.getText(_columnIndexOfBuyerId))
            if (_tmp_4 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpBuyerId = BuyerId(_tmp_4)
            }
          }
          val _tmpStatus: ShipmentStatus
          _tmpStatus = toShipmentStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpSealNumber: String?
          if (_stmt.isNull(_columnIndexOfSealNumber)) {
            _tmpSealNumber = null
          } else {
            _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
          }
          _tmpShipment = ShipmentEntity(_tmpId,_tmpAccountId,_tmpCreatedAt,_tmpShippingDate,_tmpDueDate,_tmpCarrierId,_tmpBuyerId,_tmpStatus,_tmpSealNumber)
          val _tmpPackages: MutableList<PackageWithDetails> = _collectionPackages.getValue(_stmt.getText(_columnIndexOfId))
          val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          val _tmpCarrier: CarrierEntity? = if (_tmpKey_1 != null) _collectionCarrier.get(_tmpKey_1) else null
          val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          val _tmpBuyer: BuyerEntity? = if (_tmpKey_2 != null) _collectionBuyer.get(_tmpKey_2) else null
          _result = ShipmentWithRelations(_tmpShipment,_tmpPackages,_tmpCarrier,_tmpBuyer)
        } else {
          // This branch is also reached after an empty first pass, in which case each load helper
          // returned at once on its empty map.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as observeItems, but filtered by the owning account.
   */
  public override fun observeByOwner(accountId: Uuid): Flow<List<ShipmentWithRelations>> {
    // Same ordering as the other list queries. The filter is the text of the owning account's id.
    val _sql: String = """
        |
        |        SELECT * FROM shipment
        |        WHERE account_id = ?
        |        ORDER BY shipping_date IS NULL DESC, shipping_date DESC, created_at DESC
        |        
        """.trimMargin()
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    return createFlow(__db, true, _tableNames) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        val _tmpValue: Uuid = accountId
        // accountId goes through uuidToString, the converter that writes account_id, so both sides
        // of the comparison are in the same text format.
        val _tmp: String? = __converters.uuidToString(_tmpValue)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfShippingDate: Int = getColumnIndexOrThrow(_stmt, "shipping_date")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfCarrierId: Int = getColumnIndexOrThrow(_stmt, "carrier_id")
        val _columnIndexOfBuyerId: Int = getColumnIndexOrThrow(_stmt, "buyer_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSealNumber: Int = getColumnIndexOrThrow(_stmt, "seal_number")
        val _collectionPackages: MutableMap<String, MutableList<PackageWithDetails>> = mutableMapOf()
        val _collectionCarrier: MutableMap<String, CarrierEntity?> = mutableMapOf()
        val _collectionBuyer: MutableMap<String, BuyerEntity?> = mutableMapOf()
        // First pass collects the relation keys, the second one builds the results
        while (_stmt.step()) {
          val _key: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionPackages.containsKey(_key)) {
            _collectionPackages.put(_key, mutableListOf())
          }
          val _key_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          if (_key_1 != null) {
            _collectionCarrier.put(_key_1, null)
          }
          val _key_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          if (_key_2 != null) {
            _collectionBuyer.put(_key_2, null)
          }
        }
        // The rewound statement keeps the account bound in slot 1 for the second pass.
        _stmt.reset()
        loadPackages(_connection, _collectionPackages)
        loadCarriers(_connection, _collectionCarrier)
        loadBuyers(_connection, _collectionBuyer)
        val _result: MutableList<ShipmentWithRelations> = mutableListOf()
        while (_stmt.step()) {
          val _tmpShipment: ShipmentEntity
          val _tmpId: ShipmentId
          val _tmp_1: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfId))!!
          _tmpId = ShipmentId(_tmp_1)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))!!
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpCreatedAt: Instant
          _tmpCreatedAt = __converters.stringToInstant(_stmt.getText(_columnIndexOfCreatedAt))!!
          val _tmpShippingDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfShippingDate)) {
            _tmpShippingDate = null
          } else {
            _tmpShippingDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfShippingDate))
          }
          val _tmpDueDate: LocalDate?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = __converters.stringToLocalDate(_stmt.getText(_columnIndexOfDueDate))
          }
          val _tmpCarrierId: CarrierId?
          if (_stmt.isNull(_columnIndexOfCarrierId)) {
            _tmpCarrierId = null
          } else {
            val _tmp_3: Uuid?
            _tmp_3 = __converters.stringToUuid(_stmt.getText(_columnIndexOfCarrierId))
            if (_tmp_3 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpCarrierId = CarrierId(_tmp_3)
            }
          }
          val _tmpBuyerId: BuyerId?
          if (_stmt.isNull(_columnIndexOfBuyerId)) {
            _tmpBuyerId = null
          } else {
            val _tmp_4: Uuid?
            _tmp_4 = __converters.stringToUuid(_stmt.getText(_columnIndexOfBuyerId))
            if (_tmp_4 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmpBuyerId = BuyerId(_tmp_4)
            }
          }
          val _tmpStatus: ShipmentStatus
          _tmpStatus = toShipmentStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpSealNumber: String?
          if (_stmt.isNull(_columnIndexOfSealNumber)) {
            _tmpSealNumber = null
          } else {
            _tmpSealNumber = _stmt.getText(_columnIndexOfSealNumber)
          }
          _tmpShipment = ShipmentEntity(_tmpId,_tmpAccountId,_tmpCreatedAt,_tmpShippingDate,_tmpDueDate,_tmpCarrierId,_tmpBuyerId,_tmpStatus,_tmpSealNumber)
          val _tmpPackages: MutableList<PackageWithDetails> = _collectionPackages.getValue(_stmt.getText(_columnIndexOfId))
          val _tmpKey_1: String? = if (_stmt.isNull(_columnIndexOfCarrierId)) null else _stmt.getText(_columnIndexOfCarrierId)
          val _tmpCarrier: CarrierEntity? = if (_tmpKey_1 != null) _collectionCarrier.get(_tmpKey_1) else null
          val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfBuyerId)) null else _stmt.getText(_columnIndexOfBuyerId)
          val _tmpBuyer: BuyerEntity? = if (_tmpKey_2 != null) _collectionBuyer.get(_tmpKey_2) else null
          _result.add(ShipmentWithRelations(_tmpShipment,_tmpPackages,_tmpCarrier,_tmpBuyer))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects one account's shipments whose status is DRAFT or IN_TRANSIT, in the same order as the
   * other lists. The literals in the IN clause must match the strings that toStatusString writes,
   * or matching rows drop out of this list.
   */
  public override fun observePendingDetailsList(epoch: Uuid): Flow<List<ShipmentWithRelations>> {
    val _sql: String = """
        |
        |        SELECT * FROM shipment
        |        WHERE account_id = ? AND status IN ('DRAFT', 'IN_TRANSIT')
        |        ORDER BY shipping_date IS NULL DESC, shipping_date DESC, created_at DESC
        |        
        """.trimMargin()
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    // createFlow receives a ShipmentListQuery built from the SQL text, this DAO and epoch, in
    // place of the inline lambda the other observe methods pass. It is read in a transaction and
    // tracks the same six tables.
    return createFlow(__db, true, _tableNames, ShipmentListQuery(_sql, this@ShipmentDaoImpl, epoch))
  }

  /**
   * The SQL is the same as in observeByOwner, but the rows of this flow come from a
   * ShipmentListQuery rather than from an inline block.
   */
  public override fun observeSummaryRows(epoch: Uuid): Flow<List<ShipmentWithRelations>> {
    val _sql: String = """
        |
        |        SELECT * FROM shipment
        |        WHERE account_id = ?
        |        ORDER BY shipping_date IS NULL DESC, shipping_date DESC, created_at DESC
        |        
        """.trimMargin()
    val _tableNames: Array<String> = arrayOf("commodity","picture","package","carrier","buyer","shipment")
    // Like observePendingDetailsList, this passes this DAO and epoch to ShipmentListQuery, and
    // changes to any of the six listed tables re-run the query.
    return createFlow(__db, true, _tableNames, ShipmentListQuery(_sql, this@ShipmentDaoImpl, epoch))
  }

  /**
   * Writes one entity with the OR REPLACE adapter in a writable transaction. Unlike insert, an
   * existing row with the same id is replaced instead of raising an error.
   */
  public override suspend fun replace(entity: ShipmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShipmentEntity.insert(_connection, entity)
  }

  /**
   * Every status must map to the exact string that toShipmentStatus accepts. Renaming a branch
   * here without renaming it there makes stored rows unreadable.
   */
  private fun toStatusString(`value`: ShipmentStatus): String = when (`value`) {
      // Each string is the constant's own name. DRAFT and IN_TRANSIT also appear as literals in
      // the observePendingDetailsList filter, so renaming them here would make those shipments
      // vanish from that list.
      ShipmentStatus.DRAFT -> "DRAFT"
      ShipmentStatus.IN_TRANSIT -> "IN_TRANSIT"
      ShipmentStatus.DELIVERED -> "DELIVERED"
      ShipmentStatus.COMPLETED -> "COMPLETED"
      ShipmentStatus.LOST -> "LOST"
      ShipmentStatus.CANCELLED -> "CANCELLED"
    }

  /**
   * Unknown strings throw instead of falling back to a default, so a row with an unexpected unit
   * fails the whole query that reads it.
   */
  private fun toUnitOfMeasure(`value`: String): UnitOfMeasure = when (`value`) {
      "COUNT" -> UnitOfMeasure.COUNT
      "POUND" -> UnitOfMeasure.POUND
      "KILOGRAM" -> UnitOfMeasure.KILOGRAM
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + `value`)
    }

  /**
   * Fills each key of the map with its commodity, and leaves the value null when no row has that
   * id. Keys are commodity ids collected by loadPackages.
   */
  private suspend fun loadCommodities(_connection: SQLiteConnection, _map: MutableMap<String, CommodityEntity?>) {
    // _map.keys is a live view of the map. The binding loop below only reads it, and the later put
    // calls replace values for keys that already exist, so the set does not change while it is
    // used.
    val _mapKeySet: Set<String> = _map.keys
    // An empty key set would produce `IN ()`, so the query is skipped altogether.
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Too many keys for one statement: load them in batches
    if (_map.size > 999) {
      // With false, the helper splits the keys into smaller maps, calls this loader on each one,
      // and puts the entities it finds back into _map. Example: 2500 keys are loaded as batches of
      // 999, 999 and 502.
      recursiveFetchMap(_map, false) { _map_1 ->
        loadCommodities(_connection, _map_1)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The columns are named explicitly in a set order, so positions 0 to 11 below can be used
    // instead of lookups by name.
    _stringBuilder.append("SELECT `id`, `account_id`, `name`, `button_name`, `category_id`, `unit_of_measure`, `is_vehicle`, `text_color`, `background_color`, `purchasable`, `sellable`, `public_price` FROM `commodity`")
    _stringBuilder.append(" WHERE `id` IN (")
    val _inputSize: Int = _mapKeySet.size
    // One `?` is appended per key. For 3 keys the clause reads `IN (?,?,?)`, and the loop below
    // binds the keys to slots 1 to 3.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL text depends on how many keys there are, so a new statement is prepared on every
    // call and closed in the finally block below.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in the key set's iteration order, starting at slot 1. That order has no
    // effect on which rows IN returns.
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      // If the key column were not in the result, nothing could be matched, and the map keeps its
      // null placeholders.
      if (_itemKeyIndex == -1) {
        // This return sits inside try, so finally still closes the statement.
        return
      }
      // These fixed positions follow the order of the SELECT list above. Adding or reordering a
      // column there means renumbering here.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfAccountId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfButtonName: Int = 3
      val _columnIndexOfCategoryId: Int = 4
      val _columnIndexOfUnitOfMeasure: Int = 5
      val _columnIndexOfIsVehicle: Int = 6
      val _columnIndexOfTextColor: Int = 7
      val _columnIndexOfBackgroundColor: Int = 8
      val _columnIndexOfPurchasable: Int = 9
      val _columnIndexOfSellable: Int = 10
      val _columnIndexOfPublicPrice: Int = 11
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        // Rows whose id is not a requested key are skipped, so the map never gains keys that the
        // caller did not put in.
        if (_tmpKey in _map) {
          val _item_1: CommodityEntity
          val _tmpId: CommodityId
          val _tmp: Uuid
          val _tmp_1: Uuid?
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfId)
          }
          // A NULL id column reaches stringToUuid as null, and a null result from the converter
          // stops the load through error(), which throws IllegalStateException.
          _tmp_1 = __converters.stringToUuid(_tmpText)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp = _tmp_1
          }
          _tmpId = CommodityId(_tmp)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid
          val _tmp_3: Uuid?
          val _tmpText_1: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpText_1 = null
          } else {
            _tmpText_1 = _stmt.getText(_columnIndexOfAccountId)
          }
          _tmp_3 = __converters.stringToUuid(_tmpText_1)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_2 = _tmp_3
          }
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpName: String
          // name is read with getText and without a NULL check, unlike button_name and the two
          // color columns.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpButtonName: String?
          if (_stmt.isNull(_columnIndexOfButtonName)) {
            _tmpButtonName = null
          } else {
            _tmpButtonName = _stmt.getText(_columnIndexOfButtonName)
          }
          // category_id is required: a NULL or unparsable value throws, just as for the id and
          // account columns.
          val _tmpCategoryId: CategoryId
          val _tmp_4: Uuid
          val _tmp_5: Uuid?
          val _tmpText_2: String?
          if (_stmt.isNull(_columnIndexOfCategoryId)) {
            _tmpText_2 = null
          } else {
            _tmpText_2 = _stmt.getText(_columnIndexOfCategoryId)
          }
          _tmp_5 = __converters.stringToUuid(_tmpText_2)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_4 = _tmp_5
          }
          _tmpCategoryId = CategoryId(_tmp_4)
          val _tmpUnitOfMeasure: UnitOfMeasure
          // A stored unit other than COUNT, POUND or KILOGRAM throws from toUnitOfMeasure, and
          // that fails both this load and the shipment query that called it.
          _tmpUnitOfMeasure = toUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
          val _tmpIsVehicle: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsVehicle).toInt()
          // Booleans are stored as integers, and any non-zero value reads as true.
          _tmpIsVehicle = _tmp_6 != 0
          val _tmpTextColor: String?
          if (_stmt.isNull(_columnIndexOfTextColor)) {
            _tmpTextColor = null
          } else {
            _tmpTextColor = _stmt.getText(_columnIndexOfTextColor)
          }
          val _tmpBackgroundColor: String?
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null
          } else {
            _tmpBackgroundColor = _stmt.getText(_columnIndexOfBackgroundColor)
          }
          val _tmpPurchasable: Boolean
          val _tmp_7: Int
          // purchasable, sellable and public_price use the same integer-to-boolean rule as
          // is_vehicle.
          _tmp_7 = _stmt.getLong(_columnIndexOfPurchasable).toInt()
          _tmpPurchasable = _tmp_7 != 0
          val _tmpSellable: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfSellable).toInt()
          _tmpSellable = _tmp_8 != 0
          val _tmpPublicPrice: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPublicPrice).toInt()
          _tmpPublicPrice = _tmp_9 != 0
          // Arguments are positional and follow the CommodityEntity parameter order, which here
          // matches the order of the SELECT list.
          _item_1 =
              CommodityEntity(_tmpId,_tmpAccountId,_tmpName,_tmpButtonName,_tmpCategoryId,_tmpUnitOfMeasure,_tmpIsVehicle,_tmpTextColor,_tmpBackgroundColor,_tmpPurchasable,_tmpSellable,_tmpPublicPrice)
          // put overwrites the null placeholder. If two result rows carried the same id text, the
          // later one would win.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends each picture to the list for its entity_id. Keys with no pictures keep their empty
   * list.
   */
  private suspend fun loadPictures(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) {
    // Values here are lists. The keys are package ids that loadPackages registers, each with an
    // empty list.
    val _mapKeySet: Set<String> = _map.keys
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Too many keys for one statement: load them in batches
    if (_map.size > 999) {
      // Passing true marks the values as lists, so each split piece shares and fills the caller's
      // lists.
      recursiveFetchMap(_map, true) { _map_1 ->
        loadPictures(_connection, _map_1)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The picture query has no id column, so pictures are grouped only by entity_id. There is no
    // ORDER BY either, so each list keeps the order in which SQLite returns the rows.
    _stringBuilder.append("SELECT `account_id`, `entity_id`, `label`, `entity_path`, `modified_at`, `local_path` FROM `picture`")
    _stringBuilder.append(" WHERE `entity_id` IN (")
    val _inputSize: Int = _mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "entity_id")
      if (_itemKeyIndex == -1) {
        // When entity_id is absent from the result, every list stays exactly as the caller passed
        // it.
        return
      }
      val _columnIndexOfAccountId: Int = 0
      val _columnIndexOfEntityId: Int = 1
      val _columnIndexOfLabel: Int = 2
      val _columnIndexOfEntityPath: Int = 3
      val _columnIndexOfModifiedAt: Int = 4
      val _columnIndexOfLocalPath: Int = 5
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        // Pictures for entity ids outside the map are dropped.
        val _collectionItem: MutableList<PictureEntity>? = _map[_tmpKey]
        if (_collectionItem != null) {
          val _item_1: PictureEntity
          val _tmpAccountId: AccountId
          val _tmp: Uuid
          val _tmp_1: Uuid?
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfAccountId)
          }
          // account_id is required: a NULL or unparsable value throws through error().
          _tmp_1 = __converters.stringToUuid(_tmpText)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp = _tmp_1
          }
          _tmpAccountId = AccountId(_tmp)
          val _tmpEntityId: Uuid
          val _tmp_2: Uuid?
          val _tmpText_1: String?
          if (_stmt.isNull(_columnIndexOfEntityId)) {
            _tmpText_1 = null
          } else {
            _tmpText_1 = _stmt.getText(_columnIndexOfEntityId)
          }
          // entity_id is kept as a plain Uuid rather than wrapped in an id type, and it must
          // parse, or the load throws.
          _tmp_2 = __converters.stringToUuid(_tmpText_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmpEntityId = _tmp_2
          }
          val _tmpLabel: String
          // label and entity_path are read as non-null text without a NULL check.
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpEntityPath: String
          _tmpEntityPath = _stmt.getText(_columnIndexOfEntityPath)
          val _tmpModifiedAt: Instant
          val _tmp_3: Instant?
          val _tmpText_2: String?
          if (_stmt.isNull(_columnIndexOfModifiedAt)) {
            _tmpText_2 = null
          } else {
            _tmpText_2 = _stmt.getText(_columnIndexOfModifiedAt)
          }
          // modified_at is required, and text that stringToInstant turns into null throws
          // IllegalStateException.
          _tmp_3 = __converters.stringToInstant(_tmpText_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpModifiedAt = _tmp_3
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          _item_1 =
              PictureEntity(_tmpAccountId,_tmpEntityId,_tmpLabel,_tmpEntityPath,_tmpModifiedAt,_tmpLocalPath)
          // The picture goes into the caller's own list, which loadPackages then attaches to its
          // package.
          _collectionItem.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unknown package types throw, but a NULL package_type column yields null without calling this.
   */
  private fun toPackageType(`value`: String): PackageType = when (`value`) {
      "CONTAINER" -> PackageType.CONTAINER
      "TRAILER" -> PackageType.TRAILER
      "BOX" -> PackageType.BOX
      "BALE" -> PackageType.BALE
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + `value`)
    }

  /**
   * Adds each package, together with its commodity and pictures, to the list of its shipment. Keys
   * are shipment ids, and shipments with no packages keep an empty list.
   */
  internal suspend fun loadPackages(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PackageWithDetails>>) {
    // The keys are shipment ids as raw text, taken from the shipment rows by the observe methods,
    // and each one starts with an empty list.
    val _mapKeySet: Set<String> = _map.keys
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Too many keys for one statement: load them in batches
    if (_map.size > 999) {
      // Each batch runs this whole method, including its own commodity and picture loads for the
      // packages in that batch. With true, packages are appended straight into the caller's lists.
      recursiveFetchMap(_map, true) { _map_1 ->
        loadPackages(_connection, _map_1)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Thirteen columns appear in a set order and are matched by positions 0 to 12 below.
    // shipment_id is the twelfth, at position 11.
    _stringBuilder.append("SELECT `id`, `account_id`, `commodity_id`, `unit_of_measure`, `gross`, `tare`, `notes`, `package_type`, `created_at`, `created_by`, `reconciliation_id`, `shipment_id`, `status` FROM `package`")
    _stringBuilder.append(" WHERE `shipment_id` IN (")
    val _inputSize: Int = _mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // shipment_id is both the filter column and the key that decides which list a package joins.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "shipment_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // These positions must follow the SELECT list above. Position 11 and _itemKeyIndex both
      // point at shipment_id.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfAccountId: Int = 1
      val _columnIndexOfCommodityId: Int = 2
      val _columnIndexOfUnitOfMeasure: Int = 3
      val _columnIndexOfGross: Int = 4
      val _columnIndexOfTare: Int = 5
      val _columnIndexOfNotes: Int = 6
      val _columnIndexOfPackageType: Int = 7
      val _columnIndexOfCreatedAt: Int = 8
      val _columnIndexOfCreatedBy: Int = 9
      val _columnIndexOfReconciliationId: Int = 10
      val _columnIndexOfShipmentId: Int = 11
      val _columnIndexOfStatus: Int = 12
      // Both maps start empty on each call and are filled only from this call's package rows.
      val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
      val _collectionPackagePicture: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
      // First pass collects the keys of the nested relations, which are loaded before the rows are read again
      while (_stmt.step()) {
        // Packages without a commodity add no key, and packages that share a commodity add a
        // single key.
        val _key: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
        if (_key != null) {
          _collectionCommodity.put(_key, null)
        }
        val _key_1: String = _stmt.getText(_columnIndexOfId)
        if (!_collectionPackagePicture.containsKey(_key_1)) {
          // Every package id gets an empty picture list first, so getValue below always finds one.
          _collectionPackagePicture.put(_key_1, mutableListOf())
        }
      }
      // Rewinding lets the package rows be read a second time after their commodities and pictures
      // are in place.
      _stmt.reset()
      // Commodities and pictures must both be loaded here, before the second pass reads
      // _collectionCommodity and _collectionPackagePicture.
      loadCommodities(_connection, _collectionCommodity)
      loadPictures(_connection, _collectionPackagePicture)
      while (_stmt.step()) {
        // A package with a NULL shipment_id cannot match any key and is skipped. The IN filter
        // already excludes such rows.
        val _tmpKey: String? = if (_stmt.isNull(_itemKeyIndex)) null else _stmt.getText(_itemKeyIndex)
        if (_tmpKey != null) {
          // A package whose shipment_id text is not a key of _map is skipped.
          val _collectionItem: MutableList<PackageWithDetails>? = _map[_tmpKey]
          if (_collectionItem != null) {
            val _item_1: PackageWithDetails
            val _tmpPackage: PackageEntity
            val _tmpId: PackageId
            val _tmp: Uuid
            val _tmp_1: Uuid?
            val _tmpText: String?
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpText = null
            } else {
              _tmpText = _stmt.getText(_columnIndexOfId)
            }
            // The package id is required, and a NULL or unparsable value throws through error().
            _tmp_1 = __converters.stringToUuid(_tmpText)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp = _tmp_1
            }
            _tmpId = PackageId(_tmp)
            val _tmpAccountId: AccountId
            val _tmp_2: Uuid
            val _tmp_3: Uuid?
            val _tmpText_1: String?
            if (_stmt.isNull(_columnIndexOfAccountId)) {
              _tmpText_1 = null
            } else {
              _tmpText_1 = _stmt.getText(_columnIndexOfAccountId)
            }
            _tmp_3 = __converters.stringToUuid(_tmpText_1)
            if (_tmp_3 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_2 = _tmp_3
            }
            _tmpAccountId = AccountId(_tmp_2)
            val _tmpCommodityId: CommodityId?
            val _tmpText_2: String?
            if (_stmt.isNull(_columnIndexOfCommodityId)) {
              _tmpText_2 = null
            } else {
              _tmpText_2 = _stmt.getText(_columnIndexOfCommodityId)
            }
            // commodity_id is optional: a NULL column gives a null CommodityId, but text that the
            // converter cannot parse throws.
            if (_tmpText_2 == null) {
              _tmpCommodityId = null
            } else {
              val _tmp_4: Uuid
              val _tmp_5: Uuid?
              _tmp_5 = __converters.stringToUuid(_tmpText_2)
              if (_tmp_5 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
              } else {
                _tmp_4 = _tmp_5
              }
              _tmpCommodityId = CommodityId(_tmp_4)
            }
            val _tmpUnitOfMeasure: UnitOfMeasure
            // unit_of_measure is read without a NULL check and goes through the same
            // toUnitOfMeasure as the commodity's unit, which throws on unknown text.
            _tmpUnitOfMeasure = toUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
            val _tmpGross: Weight?
            val _tmp_6: Long?
            if (_stmt.isNull(_columnIndexOfGross)) {
              _tmp_6 = null
            } else {
              _tmp_6 = _stmt.getLong(_columnIndexOfGross)
            }
            // A NULL gross or tare is passed to the converter as null rather than being read as 0.
            _tmpGross = __converters.longToWeight(_tmp_6)
            val _tmpTare: Weight?
            val _tmp_7: Long?
            if (_stmt.isNull(_columnIndexOfTare)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _stmt.getLong(_columnIndexOfTare)
            }
            _tmpTare = __converters.longToWeight(_tmp_7)
            val _tmpNotes: String?
            if (_stmt.isNull(_columnIndexOfNotes)) {
              _tmpNotes = null
            } else {
              _tmpNotes = _stmt.getText(_columnIndexOfNotes)
            }
            val _tmpPackageType: PackageType?
            if (_stmt.isNull(_columnIndexOfPackageType)) {
              _tmpPackageType = null
            } else {
              // A non-NULL package_type goes through toPackageType. A NULL one becomes null
              // without calling it.
              _tmpPackageType = toPackageType(_stmt.getText(_columnIndexOfPackageType))
            }
            val _tmpCreatedAt: Instant
            val _tmp_8: Instant?
            val _tmpText_3: String?
            if (_stmt.isNull(_columnIndexOfCreatedAt)) {
              _tmpText_3 = null
            } else {
              _tmpText_3 = _stmt.getText(_columnIndexOfCreatedAt)
            }
            // created_at is required. A NULL column reaches stringToInstant as null, and a null
            // result throws.
            _tmp_8 = __converters.stringToInstant(_tmpText_3)
            if (_tmp_8 == null) {
              error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_8
            }
            val _tmpCreatedBy: UserId
            val _tmp_9: Uuid
            val _tmp_10: Uuid?
            val _tmpText_4: String?
            if (_stmt.isNull(_columnIndexOfCreatedBy)) {
              _tmpText_4 = null
            } else {
              _tmpText_4 = _stmt.getText(_columnIndexOfCreatedBy)
            }
            // created_by is required and is wrapped in UserId after parsing.
            _tmp_10 = __converters.stringToUuid(_tmpText_4)
            if (_tmp_10 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            } else {
              _tmp_9 = _tmp_10
            }
            _tmpCreatedBy = UserId(_tmp_9)
            val _tmpReconciliationId: ReconciliationId?
            val _tmpText_5: String?
            if (_stmt.isNull(_columnIndexOfReconciliationId)) {
              _tmpText_5 = null
            } else {
              _tmpText_5 = _stmt.getText(_columnIndexOfReconciliationId)
            }
            // reconciliation_id is optional and follows the same rule as commodity_id: NULL gives
            // null, and unparsable text throws.
            if (_tmpText_5 == null) {
              _tmpReconciliationId = null
            } else {
              val _tmp_11: Uuid
              val _tmp_12: Uuid?
              _tmp_12 = __converters.stringToUuid(_tmpText_5)
              if (_tmp_12 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
              } else {
                _tmp_11 = _tmp_12
              }
              _tmpReconciliationId = ReconciliationId(_tmp_11)
            }
            val _tmpShipmentId: ShipmentId?
            val _tmpText_6: String?
            if (_stmt.isNull(_columnIndexOfShipmentId)) {
              _tmpText_6 = null
            } else {
              _tmpText_6 = _stmt.getText(_columnIndexOfShipmentId)
            }
            // shipment_id is nullable in PackageEntity, even though the IN filter only returns
            // rows that have a value here.
            if (_tmpText_6 == null) {
              _tmpShipmentId = null
            } else {
              val _tmp_13: Uuid
              val _tmp_14: Uuid?
              _tmp_14 = __converters.stringToUuid(_tmpText_6)
              if (_tmp_14 == null) {
                error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
              } else {
                _tmp_13 = _tmp_14
              }
              _tmpShipmentId = ShipmentId(_tmp_13)
            }
            val _tmpStatus: PackageStatus
            val _tmpText_7: String?
            if (_stmt.isNull(_columnIndexOfStatus)) {
              _tmpText_7 = null
            } else {
              _tmpText_7 = _stmt.getText(_columnIndexOfStatus)
            }
            // Package status uses the shared converter, unlike shipment status, and a null result
            // throws.
            val _tmp_15: PackageStatus? = __converters.stringToPackageStatus(_tmpText_7)
            if (_tmp_15 == null) {
              error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
            } else {
              _tmpStatus = _tmp_15
            }
            // Arguments are positional and follow the PackageEntity parameter order, which matches
            // the SELECT column order.
            _tmpPackage =
                PackageEntity(_tmpId,_tmpAccountId,_tmpCommodityId,_tmpUnitOfMeasure,_tmpGross,_tmpTare,_tmpNotes,_tmpPackageType,_tmpCreatedAt,_tmpCreatedBy,_tmpReconciliationId,_tmpShipmentId,_tmpStatus)
            val _tmpCommodity: CommodityEntity?
            val _tmpKey_1: String?
            if (_stmt.isNull(_columnIndexOfCommodityId)) {
              _tmpKey_1 = null
            } else {
              _tmpKey_1 = _stmt.getText(_columnIndexOfCommodityId)
            }
            // A package with a NULL commodity_id, or with an id that has no commodity row, gets a
            // null commodity.
            _tmpCommodity = if (_tmpKey_1 != null) _collectionCommodity.get(_tmpKey_1) else null
            val _tmpPictures: MutableList<PictureEntity>
            val _tmpKey_2: String
            _tmpKey_2 = _stmt.getText(_columnIndexOfId)
            // getValue cannot miss, because the first pass gave every package id an entry. A
            // package without pictures gets an empty list.
            _tmpPictures = _collectionPackagePicture.getValue(_tmpKey_2)
            _item_1 = PackageWithDetails(_tmpPackage,_tmpCommodity,_tmpPictures)
            // Packages are added in the order the second pass steps them. The package query has no
            // ORDER BY.
            _collectionItem.add(_item_1)
          }
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills each carrier id key with its carrier, and leaves the value null when there is no match.
   */
  internal suspend fun loadCarriers(_connection: SQLiteConnection, _map: MutableMap<String, CarrierEntity?>) {
    // The keys are carrier_id texts from the shipment rows, each registered with a null
    // placeholder.
    val _mapKeySet: Set<String> = _map.keys
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Too many keys for one statement: load them in batches
    if (_map.size > 999) {
      // With false, the carriers found in each batch are put back into _map.
      recursiveFetchMap(_map, false) { _map_1 ->
        loadCarriers(_connection, _map_1)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Thirteen columns appear in a set order and are read by positions 0 to 12 below. The six
    // address columns sit at positions 7 to 12.
    _stringBuilder.append("SELECT `id`, `account_id`, `name`, `account_number`, `tax_id`, `phone_number`, `email`, `address1`, `address2`, `town`, `region`, `postcode`, `country` FROM `carrier`")
    _stringBuilder.append(" WHERE `id` IN (")
    val _inputSize: Int = _mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfAccountId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfAccountNumber: Int = 3
      val _columnIndexOfTaxId: Int = 4
      val _columnIndexOfPhoneNumber: Int = 5
      val _columnIndexOfEmail: Int = 6
      val _columnIndexOfAddress1: Int = 7
      val _columnIndexOfAddress2: Int = 8
      val _columnIndexOfTown: Int = 9
      val _columnIndexOfRegion: Int = 10
      val _columnIndexOfPostcode: Int = 11
      val _columnIndexOfCountry: Int = 12
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        // Rows whose id is not a requested key are skipped, so the map holds only the keys the
        // caller registered.
        if (_tmpKey in _map) {
          val _item_1: CarrierEntity
          val _tmpId: CarrierId
          val _tmp: Uuid
          val _tmp_1: Uuid?
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfId)
          }
          _tmp_1 = __converters.stringToUuid(_tmpText)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp = _tmp_1
          }
          _tmpId = CarrierId(_tmp)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid
          val _tmp_3: Uuid?
          val _tmpText_1: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpText_1 = null
          } else {
            _tmpText_1 = _stmt.getText(_columnIndexOfAccountId)
          }
          _tmp_3 = __converters.stringToUuid(_tmpText_1)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_2 = _tmp_3
          }
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpName: String
          // name is read with getText and without a NULL check, while every other text column here
          // maps NULL to null.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccountNumber: String?
          if (_stmt.isNull(_columnIndexOfAccountNumber)) {
            _tmpAccountNumber = null
          } else {
            _tmpAccountNumber = _stmt.getText(_columnIndexOfAccountNumber)
          }
          val _tmpTaxId: String?
          if (_stmt.isNull(_columnIndexOfTaxId)) {
            _tmpTaxId = null
          } else {
            _tmpTaxId = _stmt.getText(_columnIndexOfTaxId)
          }
          val _tmpPhoneNumber: String?
          if (_stmt.isNull(_columnIndexOfPhoneNumber)) {
            _tmpPhoneNumber = null
          } else {
            _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpAddress1: String?
          if (_stmt.isNull(_columnIndexOfAddress1)) {
            _tmpAddress1 = null
          } else {
            _tmpAddress1 = _stmt.getText(_columnIndexOfAddress1)
          }
          val _tmpAddress2: String?
          if (_stmt.isNull(_columnIndexOfAddress2)) {
            _tmpAddress2 = null
          } else {
            _tmpAddress2 = _stmt.getText(_columnIndexOfAddress2)
          }
          val _tmpTown: String?
          if (_stmt.isNull(_columnIndexOfTown)) {
            _tmpTown = null
          } else {
            _tmpTown = _stmt.getText(_columnIndexOfTown)
          }
          val _tmpRegion: String?
          if (_stmt.isNull(_columnIndexOfRegion)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          }
          val _tmpPostcode: String?
          if (_stmt.isNull(_columnIndexOfPostcode)) {
            _tmpPostcode = null
          } else {
            _tmpPostcode = _stmt.getText(_columnIndexOfPostcode)
          }
          val _tmpCountry: String?
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmpCountry = null
          } else {
            _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          }
          // The six address columns are regrouped into one Address. The constructor argument order
          // differs from the SELECT order, with phone and email placed after the address.
          _item_1 =
              CarrierEntity(_tmpId,_tmpAccountId,_tmpName,_tmpAccountNumber,_tmpTaxId,Address(
              _tmpAddress1,
              _tmpAddress2,
              _tmpTown,
              _tmpRegion,
              _tmpPostcode,
              _tmpCountry
          ),_tmpPhoneNumber,_tmpEmail)
          // put replaces the null placeholder. A carrier id with no row keeps its null value.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same as loadCarriers, but reads the buyer table.
   */
  internal suspend fun loadBuyers(_connection: SQLiteConnection, _map: MutableMap<String, BuyerEntity?>) {
    val _mapKeySet: Set<String> = _map.keys
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Too many keys for one statement: load them in batches
    if (_map.size > 999) {
      recursiveFetchMap(_map, false) { _map_1 ->
        loadBuyers(_connection, _map_1)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The buyer query names the same thirteen columns in the same order as the carrier query, so
    // the positions below match those in loadCarriers.
    _stringBuilder.append("SELECT `id`, `account_id`, `name`, `account_number`, `tax_id`, `phone_number`, `email`, `address1`, `address2`, `town`, `region`, `postcode`, `country` FROM `buyer`")
    _stringBuilder.append(" WHERE `id` IN (")
    val _inputSize: Int = _mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        // With no id column in the result, the map keeps all of its null placeholders, and the
        // statement is still closed by finally.
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfAccountId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfAccountNumber: Int = 3
      val _columnIndexOfTaxId: Int = 4
      val _columnIndexOfPhoneNumber: Int = 5
      val _columnIndexOfEmail: Int = 6
      val _columnIndexOfAddress1: Int = 7
      val _columnIndexOfAddress2: Int = 8
      val _columnIndexOfTown: Int = 9
      val _columnIndexOfRegion: Int = 10
      val _columnIndexOfPostcode: Int = 11
      val _columnIndexOfCountry: Int = 12
      while (_stmt.step()) {
        val _tmpKey: String = _stmt.getText(_itemKeyIndex)
        if (_tmpKey in _map) {
          val _item_1: BuyerEntity
          val _tmpId: BuyerId
          val _tmp: Uuid
          val _tmp_1: Uuid?
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfId)
          }
          _tmp_1 = __converters.stringToUuid(_tmpText)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp = _tmp_1
          }
          // Buyer ids and account ids must parse, or error() throws, just as in loadCarriers.
          _tmpId = BuyerId(_tmp)
          val _tmpAccountId: AccountId
          val _tmp_2: Uuid
          val _tmp_3: Uuid?
          val _tmpText_1: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpText_1 = null
          } else {
            _tmpText_1 = _stmt.getText(_columnIndexOfAccountId)
          }
          _tmp_3 = __converters.stringToUuid(_tmpText_1)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          } else {
            _tmp_2 = _tmp_3
          }
          _tmpAccountId = AccountId(_tmp_2)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccountNumber: String?
          if (_stmt.isNull(_columnIndexOfAccountNumber)) {
            _tmpAccountNumber = null
          } else {
            _tmpAccountNumber = _stmt.getText(_columnIndexOfAccountNumber)
          }
          val _tmpTaxId: String?
          if (_stmt.isNull(_columnIndexOfTaxId)) {
            _tmpTaxId = null
          } else {
            _tmpTaxId = _stmt.getText(_columnIndexOfTaxId)
          }
          val _tmpPhoneNumber: String?
          if (_stmt.isNull(_columnIndexOfPhoneNumber)) {
            _tmpPhoneNumber = null
          } else {
            _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpAddress1: String?
          if (_stmt.isNull(_columnIndexOfAddress1)) {
            _tmpAddress1 = null
          } else {
            _tmpAddress1 = _stmt.getText(_columnIndexOfAddress1)
          }
          val _tmpAddress2: String?
          if (_stmt.isNull(_columnIndexOfAddress2)) {
            _tmpAddress2 = null
          } else {
            _tmpAddress2 = _stmt.getText(_columnIndexOfAddress2)
          }
          val _tmpTown: String?
          if (_stmt.isNull(_columnIndexOfTown)) {
            _tmpTown = null
          } else {
            _tmpTown = _stmt.getText(_columnIndexOfTown)
          }
          val _tmpRegion: String?
          if (_stmt.isNull(_columnIndexOfRegion)) {
            _tmpRegion = null
          } else {
            _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          }
          val _tmpPostcode: String?
          if (_stmt.isNull(_columnIndexOfPostcode)) {
            _tmpPostcode = null
          } else {
            _tmpPostcode = _stmt.getText(_columnIndexOfPostcode)
          }
          val _tmpCountry: String?
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmpCountry = null
          } else {
            _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          }
          _item_1 =
              BuyerEntity(_tmpId,_tmpAccountId,_tmpName,_tmpAccountNumber,_tmpTaxId,Address(
              _tmpAddress1,
              _tmpAddress2,
              _tmpTown,
              _tmpRegion,
              _tmpPostcode,
              _tmpCountry
          ),_tmpPhoneNumber,_tmpEmail)
          // put replaces the null placeholder. A buyer id with no matching row keeps its null
          // value.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * An unknown stored status throws IllegalArgumentException rather than being mapped to a
   * default.
   */
  internal fun toShipmentStatus(`value`: String): ShipmentStatus = when (`value`) {
      "DRAFT" -> ShipmentStatus.DRAFT
      "IN_TRANSIT" -> ShipmentStatus.IN_TRANSIT
      "DELIVERED" -> ShipmentStatus.DELIVERED
      "COMPLETED" -> ShipmentStatus.COMPLETED
      "LOST" -> ShipmentStatus.LOST
      "CANCELLED" -> ShipmentStatus.CANCELLED
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + `value`)
    }

  /**
   * Holds two static lists about this DAO's requirements, and both return empty lists.
   */
  public companion object {
    /**
     * No extra converters are needed from outside, because this class creates its own
     * TypeConverters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Returns an empty list, so no auto-migration spec classes are listed for this DAO.
     */
    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
