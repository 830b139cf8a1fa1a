/*
 * Reads and writes the cached ticket table over Room's SQLite connection API, and assembles each
 * ticket with its items, customers, vehicle, pictures and price list. Reads go through
 * performSuspending or createFlow, which open a connection and hand it to a reader that loads the
 * tickets and then fills keyed maps through the load helpers. Writes run in a transaction and bind
 * every Uuid, Instant, Currency and status through one TicketConverters instance.
 * TicketPagingSource wraps any ticket query in LIMIT and OFFSET, and invalidates itself on the
 * first change to a relation table after its first load.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.Identifiable
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.cache.model.VehicleEntity
import com.dortano.offline.database.converter.TypeConverters
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The ticket DAO, in the shape of Room's generated code: each statement is one of the binding
 * lambdas and query readers beside it, and a ticket's relations are loaded in bulk per relation.
 */
@Suppress("PrivatePropertyName", "LocalVariableName", "ClassName", "FunctionName")
public class TicketDao_Impl(
  __db: RoomDatabase,
) : TicketDao {
  private val __db: RoomDatabase = __db

  /**
   * Internal rather than private, so code handed this DAO, through the companion's converter,
   * binds values the same way as the statements here.
   */
  internal val converters: TicketConverters = TicketConverters()

  /**
   * Built on the same database as this DAO, so items and pictures are read on the connection the
   * ticket query already holds.
   */
  private val __itemDao: ItemDaoImpl = ItemDaoImpl(__db)

  /**
   * INSERT OR REPLACE makes this an upsert: a ticket whose id already exists has its row replaced
   * by the new values, not merged with them.
   */
  private val __insertAdapterOfTicketEntity: EntityInsertAdapter<TicketEntity> = object : EntityInsertAdapter<TicketEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ticket` (`id`,`account_id`,`location_id`,`serial_number`,`tentative_serial_number`,`currency`,`status`,`description`,`vendor_id`,`driver_id`,`vehicle_id`,`price_list_id`,`created_at`,`modified_at`,`active_device_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameters 1 to 15 follow the column list of the query in order; the Int serial numbers are
    // widened to Long, and a null in any field binds SQL NULL.
    protected override fun bind(statement: SQLiteStatement, entity: TicketEntity) {
      statement.bindTextOrNull(1, converters.encode(entity.id))
      statement.bindTextOrNull(2, converters.encode(entity.accountId))
      statement.bindTextOrNull(3, converters.encode(entity.locationId))
      statement.bindLongOrNull(4, entity.serialNumber?.toLong())
      statement.bindLongOrNull(5, entity.tentativeSerialNumber?.toLong())
      statement.bindTextOrNull(6, converters.encode(entity.currency))
      statement.bindTextOrNull(7, converters.encode(entity.status))
      statement.bindTextOrNull(8, entity.description)
      statement.bindTextOrNull(9, converters.encode(entity.vendorId))
      statement.bindTextOrNull(10, converters.encode(entity.driverId))
      statement.bindTextOrNull(11, converters.encode(entity.vehicleId))
      statement.bindTextOrNull(12, converters.encode(entity.priceListId))
      statement.bindTextOrNull(13, converters.encode(entity.createdAt))
      statement.bindTextOrNull(14, converters.encode(entity.modifiedAt))
      statement.bindTextOrNull(15, converters.base.deviceIdToString(entity.activeDeviceId))
    }
  }

  /**
   * The flow is created with inTransaction true and RELATION_TABLES, so each run reads the tickets
   * and their relations in one transaction and runs again after a change to any of those tables;
   * this query has no ORDER BY.
   */
  public override fun observeTickets(accountId: Uuid): Flow<List<TicketWithDetails>> {
    val _query = byAccount("SELECT * FROM ticket WHERE account_id = ?", accountId)
    return createFlow(__db, true, RELATION_TABLES) { _connection ->
      __fun_queryTicketDetails_0(_query, _connection)
    }
  }

  /**
   * The query re-runs on changes to any relation table, not only when this ticket's own row
   * changes.
   */
  public override fun observeTicket(ticketId: Uuid): Flow<TicketWithDetails> {
    val _sql: String = "SELECT * FROM ticket WHERE id = ?"
    // A ticket that is gone emits nothing until it is back.
    return createFlow(__db, true, RELATION_TABLES) { _connection ->
      TicketByIdQuery(_sql, this@TicketDao_Impl, ticketId).execute(_connection)
    }.filterNotNull()
  }

  /**
   * Throws IllegalStateException when no ticket has this id; getTicketDetails is the variant that
   * returns null instead.
   */
  public override suspend fun getTicket(ticketId: Uuid): TicketWithDetails =
      getTicketDetails(ticketId)
          ?: error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dortano.offline.database.cache.model.TicketWithDetails'.")

  /**
   * Read-only and inside a transaction, so the ticket row and its relations come from one
   * consistent read.
   */
  public override suspend fun getTicketDetails(ticketId: Uuid): TicketWithDetails? {
    val _sql: String = "SELECT * FROM ticket WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      TicketByIdQuery(_sql, this@TicketDao_Impl, ticketId).execute(_connection)
    }
  }

  public override suspend fun getTicketsBetween(
    accountId: Uuid,
    from: Instant,
    to: Instant,
  ): List<TicketWithDetails> {
    // BETWEEN includes both ends, so tickets created exactly at from or at to are returned; newest
    // come first, and id breaks ties between equal created_at values.
    val _query = RoomRawQuery("SELECT * FROM ticket WHERE account_id = ? AND created_at BETWEEN ? AND ? ORDER BY created_at DESC, id DESC") { _stmt ->
      _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
      _stmt.bindTextOrNull(2, converters.encode(from))
      _stmt.bindTextOrNull(3, converters.encode(to))
    }
    return performSuspending(__db, true, true) { _connection -> __fun_queryTicketDetails_0(_query, _connection) }
  }

  /**
   * Every entity goes through the INSERT OR REPLACE adapter in one transaction, so a failure
   * partway rolls back the whole list.
   */
  public override suspend fun upsertTickets(entities: List<TicketEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTicketEntity.insert(_connection, entities)
  }

  /**
   * A hard delete that removes the row; softDelete below keeps the row and marks it instead.
   */
  public override suspend fun deleteTicket(ticketId: Uuid): Unit = performSuspending(__db, false, true,
      TicketIdBindingLambda("DELETE FROM ticket WHERE id = ?", this, ticketId))

  public override suspend fun updateSerialNumber(ticketId: Uuid, serialNumber: Int): Unit = performSuspending(__db, false, true) { _connection ->
    TicketSequenceUpdate("UPDATE ticket SET serial_number = ? WHERE id = ?", serialNumber, this, ticketId).invoke(_connection)
  }

  /**
   * Paging re-reads the query with a new LIMIT and OFFSET for every page, which is why every paged
   * query here sorts by created_at and then id: an order with no ties keeps pages from overlapping
   * or skipping rows.
   */
  public override fun pageByQuery(query: RoomRawQuery): PagingSource<Int, TicketWithDetails> =
      TicketPagingSource(__db, query) { _query, _connection -> __fun_queryTicketDetails_0(_query, _connection) }

  /**
   * Shows the tickets as they stood at the given instant: created at or before it, and either
   * never deleted or deleted after it. For example, a ticket deleted at 10:00 is listed when at is
   * 09:00 and left out when at is 11:00; at is bound twice, once for each comparison.
   */
  public override fun pageByDate(accountId: Uuid, at: Instant): PagingSource<Int, TicketWithDetails> =
      pageByQuery(RoomRawQuery("SELECT * FROM ticket WHERE account_id = ? AND created_at <= ? AND (deleted_at IS NULL OR deleted_at > ?) ORDER BY created_at DESC, id DESC") { _stmt ->
        _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
        _stmt.bindTextOrNull(2, converters.encode(at))
        _stmt.bindTextOrNull(3, converters.encode(at))
      })

  /**
   * Strictly after since, so a ticket created exactly at since is not included.
   */
  public override fun pageSince(accountId: Uuid, since: Instant): PagingSource<Int, TicketWithDetails> =
      pageByQuery(RoomRawQuery("SELECT * FROM ticket WHERE account_id = ? AND created_at > ? ORDER BY created_at DESC, id DESC") { _stmt ->
        _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
        _stmt.bindTextOrNull(2, converters.encode(since))
      })

  public override fun pageByStatus(accountId: Uuid, status: TicketStatus): PagingSource<Int, TicketWithDetails> =
      pageByQuery(byStatus("SELECT * FROM ticket WHERE account_id = ? AND status = ? ORDER BY created_at DESC, id DESC", accountId, status))

  /**
   * Same SQL and binding as pageAll; neither filters out soft-deleted tickets.
   */
  public override fun pageByAccount(accountId: Uuid): PagingSource<Int, TicketWithDetails> =
      pageByQuery(byAccount("SELECT * FROM ticket WHERE account_id = ? ORDER BY created_at DESC, id DESC", accountId))

  /**
   * Unlike pageByStatus this query has no ORDER BY, and it re-runs on any relation-table change.
   */
  public override fun observeByStatus(accountId: Uuid, status: TicketStatus): Flow<List<TicketWithDetails>> {
    val _query = byStatus("SELECT * FROM ticket WHERE account_id = ? AND status = ?", accountId, status)
    return createFlow(__db, true, RELATION_TABLES) { _connection -> __fun_queryTicketDetails_0(_query, _connection) }
  }

  public override fun pageAll(accountId: Uuid): PagingSource<Int, TicketWithDetails> =
      pageByQuery(byAccount("SELECT * FROM ticket WHERE account_id = ? ORDER BY created_at DESC, id DESC", accountId))

  /**
   * The IN list gets one placeholder per status, so the bound arguments are the account, each
   * status in list order, extraStatus and then at. With two statuses the SQL has IN (?,?), and at
   * binds at index 5. Soft-deleted tickets count only if deleted after at.
   */
  public override suspend fun countByStatuses(
    accountId: Uuid,
    statuses: List<TicketStatus>,
    extraStatus: TicketStatus,
    at: Instant,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM ticket WHERE account_id = ? AND (status IN (")
    appendPlaceholders(_stringBuilder, statuses.size)
    _stringBuilder.append(") OR status = ?) AND (deleted_at IS NULL OR deleted_at > ?)")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindTextOrNull(_argIndex++, converters.encodeUuid(accountId))
        for (_item in statuses) {
          _stmt.bindTextOrNull(_argIndex++, converters.encode(_item))
        }
        _stmt.bindTextOrNull(_argIndex++, converters.encode(extraStatus))
        _stmt.bindTextOrNull(_argIndex, converters.encode(at))
        // COUNT(*) yields one row, so the 0 fallback is reached only if step returns no row.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes driver_id and modified_at on the one ticket with this id; updateVendor does the same
   * for vendor_id.
   */
  public override suspend fun updateDriver(ticketId: Uuid, driverId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    CustomerTicketInsert("UPDATE ticket SET driver_id = ?, modified_at = ? WHERE id = ?", this, driverId, at, ticketId).invoke(_connection)
  }

  public override suspend fun updateVendor(ticketId: Uuid, vendorId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    CustomerTicketUpdate("UPDATE ticket SET vendor_id = ?, modified_at = ? WHERE id = ?", this, vendorId, at, ticketId).invoke(_connection)
  }

  public override suspend fun updateLocation(ticketId: Uuid, locationId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE ticket SET location_id = ?, modified_at = ? WHERE id = ?")
    try {
      _stmt.bindTextOrNull(1, converters.encodeUuid(locationId))
      _stmt.bindTextOrNull(2, converters.encode(at))
      _stmt.bindTextOrNull(3, converters.encodeUuid(ticketId))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateDescription(ticketId: Uuid, description: String, at: Instant): Unit = performSuspending(__db, false, true,
      TicketNoteBindingLambda("UPDATE ticket SET description = ?, modified_at = ? WHERE id = ?", description, this, at, ticketId))

  /** A ticket already in [status] is left as it is, its modified_at included. */
  public override suspend fun updateStatus(ticketId: Uuid, status: TicketStatus, at: Instant): Unit = performSuspending(__db, false, true,
      TicketStatusTimeBindingLambda("UPDATE ticket SET status = ?1, modified_at = ?2 WHERE id = ?3 AND status != ?1", this, status, at, ticketId))

  /**
   * Writes to the item table, not ticket: the row must match account, ticket and item ids all
   * together, and only its updated_at, updated_by_user_id and currency change.
   */
  public override suspend fun updateItemTotals(
    accountId: Uuid,
    ticketId: Uuid,
    itemId: Uuid,
    currency: Currency,
    at: Instant,
    userId: Uuid,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE item SET updated_at = ?, updated_by_user_id = ?, currency = ? WHERE account_id = ? AND ticket_id = ? AND id = ?")
    try {
      _stmt.bindTextOrNull(1, converters.encode(at))
      _stmt.bindTextOrNull(2, converters.encodeUuid(userId))
      _stmt.bindTextOrNull(3, converters.encode(currency))
      _stmt.bindTextOrNull(4, converters.encodeUuid(accountId))
      _stmt.bindTextOrNull(5, converters.encodeUuid(ticketId))
      _stmt.bindTextOrNull(6, converters.encodeUuid(itemId))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * at is bound as both modified_at and deleted_at, and any earlier restore is cleared, so a
   * ticket never holds both deleted and restored marks at once.
   */
  public override suspend fun softDelete(ticketId: Uuid, replacementTicketId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "UPDATE ticket SET modified_at = ?, deleted_at = ?, replaced_by_ticket_id = ?, restored_at = NULL, restored_from_ticket_id = NULL WHERE id = ?")
    try {
      _stmt.bindTextOrNull(1, converters.encode(at))
      _stmt.bindTextOrNull(2, converters.encode(at))
      _stmt.bindTextOrNull(3, converters.encodeUuid(replacementTicketId))
      _stmt.bindTextOrNull(4, converters.encodeUuid(ticketId))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The mirror of softDelete: it sets the restore fields and clears deleted_at and
   * replaced_by_ticket_id.
   */
  public override suspend fun restore(ticketId: Uuid, sourceTicketId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "UPDATE ticket SET modified_at = ?, restored_at = ?, restored_from_ticket_id = ?, deleted_at = NULL, replaced_by_ticket_id = NULL WHERE id = ?")
    try {
      _stmt.bindTextOrNull(1, converters.encode(at))
      _stmt.bindTextOrNull(2, converters.encode(at))
      _stmt.bindTextOrNull(3, converters.encodeUuid(sourceTicketId))
      _stmt.bindTextOrNull(4, converters.encodeUuid(ticketId))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only a soft-deleted ticket of this account whose deleted_at is at or before at; a
   * ticket with deleted_at NULL never matches the comparison in SQL, so purge cannot remove a live
   * ticket.
   */
  public override suspend fun purge(accountId: Uuid, ticketId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM ticket WHERE account_id = ? AND id = ? AND deleted_at <= ?")
    try {
      _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
      _stmt.bindTextOrNull(2, converters.encodeUuid(ticketId))
      _stmt.bindTextOrNull(3, converters.encode(at))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the interface's transfer inside one transaction, so its statements commit together or
   * roll back together.
   */
  public override suspend fun transfer(sourceTicketId: Uuid, targetTicketId: Uuid, at: Instant): Unit =
      performInTransactionSuspending(__db) { super.transfer(sourceTicketId, targetTicketId, at) }

  /**
   * The two uuid properties are unwrapped with !!, so an AccountId or TicketId without a uuid
   * throws before any SQL runs. The tentative serial number is one more than the highest
   * tentative_serial_number on tickets of the same location_id, and 1 when there are none: with 3
   * and 7 present the new ticket gets 8.
   */
  public override suspend fun insertTicket(
    accountId: AccountId,
    ticketId: TicketId,
    operationId: Uuid,
    currency: Currency,
    openedAt: Instant,
    itemId: Uuid,
  ): Unit = performSuspending(__db, false, true,
      TicketInsertLambda(
        "INSERT INTO ticket (account_id, location_id, id, currency, status, created_at, modified_at, active_device_id, tentative_serial_number) " +
            "VALUES (?, ?, ?, ?, 'open', ?, ?, ?, (SELECT COALESCE(MAX(tentative_serial_number), 0) + 1 FROM ticket WHERE location_id = ?))",
        this, accountId.uuid!!, operationId, ticketId.uuid!!, currency, openedAt, itemId,
      ))

  /**
   * Sets every ticket of the account whose status is in open to closed, stamping modified_at with
   * now.
   */
  public override suspend fun closeOpenTickets(accountId: Uuid, open: List<TicketStatus>, closed: TicketStatus, now: Instant): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE ticket SET status = ?, modified_at = ? WHERE account_id = ? AND status IN (")
    appendPlaceholders(_stringBuilder, open.size)
    _stringBuilder.append(")")
    return performSuspending(__db, false, true,
        TicketStatusListUpdateLambda(_stringBuilder.toString(), this, closed, now, accountId, open))
  }

  public override suspend fun setVehicle(ticketId: Uuid, vehicleId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    VehicleTicketInsert("UPDATE ticket SET vehicle_id = ?, modified_at = ? WHERE id = ?", this, vehicleId, at, ticketId).invoke(_connection)
  }

  public override suspend fun setPriceList(ticketId: Uuid, priceListId: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    PriceListTicketInsert("UPDATE ticket SET price_list_id = ?, modified_at = ? WHERE id = ?", this, priceListId, at, ticketId).invoke(_connection)
  }

  /**
   * Moves both references in one transaction: tickets whose driver is from get to as driver, and
   * then tickets whose vendor is from get to as vendor.
   */
  public override suspend fun replaceCustomerOnTickets(from: Uuid, to: Uuid, at: Instant): Unit = performSuspending(__db, false, true) { _connection ->
    CustomerTicketBindingLambda("UPDATE ticket SET driver_id = ?, modified_at = ? WHERE driver_id = ?", this, to, at, from).invoke(_connection)
    CustomerBindingLambda("UPDATE ticket SET vendor_id = ?, modified_at = ? WHERE vendor_id = ?", this, to, at, from).invoke(_connection)
  }

  /**
   * Binds the account only at index 1, so the SQL given must have the account as its first and
   * only placeholder; byStatus adds the status at index 2.
   */
  private fun byAccount(sql: String, accountId: Uuid): RoomRawQuery = RoomRawQuery(sql) { _stmt ->
    _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
  }

  private fun byStatus(sql: String, accountId: Uuid, status: TicketStatus): RoomRawQuery = RoomRawQuery(sql) { _stmt ->
    _stmt.bindTextOrNull(1, converters.encodeUuid(accountId))
    _stmt.bindTextOrNull(2, converters.encode(status))
  }

  /** Each ticket's items, with their commodity, pictures and ticket. */
  internal suspend fun loadLines(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<ItemRelation>>) {
    val _sql: String = "SELECT * FROM item WHERE ticket_id = ?"
    // One item query runs per ticket key, and each key is parsed as a Uuid, so a key that is not
    // Uuid text throws here.
    for ((_key, _values) in _map) {
      _values.addAll(ItemRelationsQuery(_sql, __itemDao, Uuid.parse(_key)).invoke(_connection))
    }
  }

  internal suspend fun loadTicketItems(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<ItemRelation>>) =
      loadLines(_connection, _map)

  internal suspend fun loadCustomers(_connection: SQLiteConnection, _map: MutableMap<String, CustomerEntity?>) {
    // A NULL created_at throws, while each nullable text column missing from the table reads as
    // null; banned is true for any nonzero value.
    loadByIds(_connection, _map, "customer") { _stmt ->
      CustomerEntity(
        id = CustomerId(converters.textToUuid(_stmt.text("id"))),
        accountId = AccountId(converters.textToUuid(_stmt.text("account_id"))),
        familyName = _stmt.text("family_name"),
        givenNames = _stmt.text("given_names"),
        licenseNumber = _stmt.text("license_number"),
        address = Address(_stmt.text("address1"), _stmt.text("address2"), _stmt.text("town"), _stmt.text("region"),
            _stmt.text("postcode"), _stmt.text("country")),
        phoneNumber = _stmt.text("phone_number"),
        email = _stmt.text("email"),
        banned = _stmt.getLong(getColumnIndex(_stmt, "banned")) != 0L,
        priceListId = _stmt.text("price_list_id")?.let { PriceListId(Uuid.parse(it)) },
        createdAt = converters.textToInstant(_stmt.text("created_at")) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL."),
        dateOfBirth = converters.base.stringToLocalDate(_stmt.text("date_of_birth")),
        licenseExpDate = converters.base.stringToLocalDate(_stmt.text("license_exp_date")),
        companyName = _stmt.text("company_name"),
        accountNumber = _stmt.text("account_number"),
        taxId = _stmt.text("tax_id"),
      )
    }
  }

  /**
   * Like loadTicketItems and loadTicketAttachments, this only forwards to the loader it names.
   */
  internal suspend fun loadCustomers_1(_connection: SQLiteConnection, _map: MutableMap<String, CustomerEntity?>) =
      loadCustomers(_connection, _map)

  internal suspend fun loadVehicles(_connection: SQLiteConnection, _map: MutableMap<String, VehicleEntity?>) {
    loadByIds(_connection, _map, "vehicle") { _stmt ->
      VehicleEntity(
        id = VehicleId(converters.textToUuid(_stmt.text("id"))),
        accountId = AccountId(converters.textToUuid(_stmt.text("account_id"))),
        customerId = _stmt.text("customer_id")?.let { CustomerId(Uuid.parse(it)) },
        plateNumber = _stmt.text("plate_number"),
        plateState = _stmt.text("plate_state"),
        make = _stmt.text("make"),
        model = _stmt.text("model"),
        color = _stmt.text("color"),
        year = getColumnIndex(_stmt, "year").let { if (_stmt.isNull(it)) null else _stmt.getLong(it).toInt() },
        vin = _stmt.text("vin"),
        description = _stmt.text("description"),
      )
    }
  }

  /**
   * A NULL name is read as an empty string, and is_default is true for any nonzero value.
   */
  internal suspend fun loadPriceLists(_connection: SQLiteConnection, _map: MutableMap<String, PriceListEntity?>) {
    loadByIds(_connection, _map, "price_list") { _stmt ->
      PriceListEntity(
        id = PriceListId(converters.textToUuid(_stmt.text("id"))),
        accountId = AccountId(converters.textToUuid(_stmt.text("account_id"))),
        name = _stmt.text("name") ?: "",
        isDefault = _stmt.getLong(getColumnIndex(_stmt, "is_default")) != 0L,
      )
    }
  }

  /** Each ticket's pictures, kept under the ticket's id as their entity_id. */
  internal suspend fun loadAttachments(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) =
      __itemDao.loadPicturesInto(_connection, _map)

  internal suspend fun loadTicketAttachments(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) =
      loadAttachments(_connection, _map)

  /** Fills [_map]'s values with the rows of [table] whose id is one of its keys; keys with no row stay null. */
  private fun <T> loadByIds(
    _connection: SQLiteConnection,
    _map: MutableMap<String, T?>,
    table: String,
    read: (SQLiteStatement) -> T,
  ) {
    // Returning early on an empty map means no statement is prepared for an empty IN list.
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM `$table` WHERE `id` IN (")
    // One placeholder per key, so three keys give IN (?,?,?), and the keys bind in the order they
    // are iterated.
    appendPlaceholders(_stringBuilder, _keySet.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item in _keySet.toList()) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      while (_stmt.step()) {
        val _key: String = _stmt.getText(_itemKeyIndex)
        // Only rows whose id text equals a key exactly are stored; a key spelled differently from
        // the stored id keeps its null.
        if (_map.containsKey(_key)) {
          _map.put(_key, read(_stmt))
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * A column the table does not have (index -1) reads as null just like SQL NULL, so the readers
   * above do not fail on an absent optional column.
   */
  private fun SQLiteStatement.text(column: String): String? =
      getColumnIndex(this, column).let { if (it == -1 || isNull(it)) null else getText(it) }

  public companion object {
    /** The tables a ticket and its relations are read from; a change to any re-runs an observing query. */
    internal val RELATION_TABLES: Array<String> = arrayOf("item", "commodity", "customer", "vehicle", "picture", "price_list", "ticket")

    /**
     * Lets code that is given the DAO reach its converters.
     */
    internal fun converter(dao: TicketDao_Impl): TicketConverters = dao.converters
  }
}

/**
 * The conversions the ticket DAO's statements call, under the names they call them by, over
 * [TypeConverters].
 */
@Suppress("FunctionName")
internal class TicketConverters(internal val base: TypeConverters = TypeConverters()) {
  /**
   * The encode overload is chosen by static type: ids that implement Identifiable use
   * modelIdToString, and a bare Uuid has to go through encodeUuid instead.
   */
  fun encode(id: Identifiable?): String? = base.modelIdToString(id)

  fun encode(instant: Instant?): String? = base.instantToString(instant)

  fun encode(currency: Currency?): String? = base.currencyToString(currency)

  fun encode(status: TicketStatus?): String? = base.ticketStatusToString(status)

  fun encodeUuid(uuid: Uuid?): String? = base.uuidToString(uuid)

  fun TicketId.ticketIdToString(): String? = base.modelIdToString(this)

  fun CustomerId?.customerIdToString(): String? = base.modelIdToString(this)

  fun VehicleId?.vehicleIdToString(): String? = base.modelIdToString(this)

  fun PriceListId.priceListIdToString(): String? = base.modelIdToString(this)

  fun Instant.instantToString(): String? = base.instantToString(this)

  fun ticketIdToText(id: TicketId): String? = base.modelIdToString(id)

  /**
   * Several names here share one conversion: textToUuid, parseUuid, parseOptionalUuid,
   * stringToUuid and stringToDeviceUuid all call base.stringToUuid, so changing that conversion
   * changes every one of them.
   */
  fun textToUuid(value: String?): Uuid? = base.stringToUuid(value)

  fun textToCurrency(value: String?): Currency? = base.stringToCurrency(value)

  fun textToStatus(value: String?): TicketStatus? = base.stringToTicketStatus(value)

  fun textToInstant(value: String?): Instant? = base.stringToInstant(value)

  fun textToDeviceId(value: String?): DeviceId? = base.stringToDeviceId(value)

  fun parseUuid(value: String?): Uuid? = base.stringToUuid(value)

  fun parseCurrency(value: String?): Currency? = base.stringToCurrency(value)

  fun parseStatus(value: String?): TicketStatus? = base.stringToTicketStatus(value)

  fun parseInstant(value: String?): Instant? = base.stringToInstant(value)

  fun parseOptionalUuid(value: String?): Uuid? = base.stringToUuid(value)

  fun locationIdToString(id: LocationId?): String? = base.modelIdToString(id)

  fun ticketStatusToString(status: TicketStatus?): String? = base.ticketStatusToString(status)

  fun stringToUuid(value: String?): Uuid? = base.stringToUuid(value)

  fun stringToCurrency(value: String?): Currency? = base.stringToCurrency(value)

  fun stringToTicketStatus(value: String?): TicketStatus? = base.stringToTicketStatus(value)

  fun stringToInstant(value: String?): Instant? = base.stringToInstant(value)

  fun stringToDeviceUuid(value: String?): Uuid? = base.stringToUuid(value)
}

/**
 * Pages a raw ticket query by LIMIT and OFFSET, reading each page with [read]; invalid once a
 * table a ticket is read from changes.
 */
internal class TicketPagingSource(
  private val db: RoomDatabase,
  private val query: RoomRawQuery,
  private val read: suspend (RoomRawQuery, SQLiteConnection) -> List<TicketWithDetails>,
) : PagingSource<Int, TicketWithDetails>() {
  /**
   * The watcher starts on the first load and is cancelled by the invalidation callback, so an
   * invalidated source leaves no coroutine waiting on table changes.
   */
  private var watcher: Job? = null

  init {
    registerInvalidatedCallback { watcher?.cancel() }
  }

  override val jumpingSupported: Boolean get() = true

  /**
   * Centres the refresh on the anchor: anchor 50 with initialLoadSize 60 gives key 20, clamped at
   * 0; with no anchor the refresh reads from key 0.
   */
  override fun getRefreshKey(state: PagingState<Int, TicketWithDetails>): Int? =
      state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }

  override suspend fun load(params: LoadParams<Int>): LoadResult<Int, TicketWithDetails> {
    if (watcher == null) {
      // The first change after the first load makes this source invalid, as Room's paging does.
      watcher = db.getCoroutineScope().launch {
        // With emitInitialState false, first waits for an actual change to a relation table, not
        // for the current state.
        db.invalidationTracker.createFlow(*TicketDao_Impl.RELATION_TABLES, emitInitialState = false).first()
        invalidate()
      }
    }
    val key = params.key ?: 0
    // A prepend's key is the first row of the page after it, so it reads the rows just before.
    val offset = if (params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
    // Prepend with key 20 and loadSize 30 gives offset 0 and limit 20, the twenty rows before row
    // 20; append or refresh with key 40 and loadSize 20 reads rows 40 to 59.
    val limit = if (params is LoadParams.Prepend) minOf(key, params.loadSize) else params.loadSize
    // The page's limit and offset follow the query's own arguments.
    val arguments = query.sql.count { it == '?' }
    // byAccount's SQL has one placeholder, so LIMIT binds at index 2 and OFFSET at index 3, after
    // the original query's own bindings run.
    val page = RoomRawQuery("SELECT * FROM (${query.sql}) LIMIT ? OFFSET ?") { _stmt ->
      query.getBindingFunction().invoke(_stmt)
      _stmt.bindLong(arguments + 1, limit.toLong())
      _stmt.bindLong(arguments + 2, offset.toLong())
    }
    val rows = performSuspending(db, true, true) { _connection -> read(page, _connection) }
    // prevKey is this page's offset, which the next prepend reads back from; nextKey is null once
    // a page comes back shorter than its limit. itemsBefore, together with jumpingSupported, lets
    // paging jump straight to an offset.
    return LoadResult.Page(
      data = rows,
      prevKey = if (offset == 0) null else offset,
      nextKey = if (rows.size < limit) null else offset + limit,
      itemsBefore = offset,
    )
  }
}

/**
 * Maps a Kotlin null to SQL NULL, so optional fields bind without a check at each call;
 * bindLongOrNull does the same for numbers.
 */
private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
  if (value == null) bindNull(index) else bindText(index, value)
}

private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
  if (value == null) bindNull(index) else bindLong(index, value)
}
