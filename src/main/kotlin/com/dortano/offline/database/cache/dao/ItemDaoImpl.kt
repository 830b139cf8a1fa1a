/*
 * Stores item rows in the local SQLite cache through Room, reads them back alone or with their
 * related rows, and answers report queries over items joined with tickets, commodities and
 * categories. Every write runs through performSuspending as a non-read-only transaction, one-shot
 * reads run read-only, and each observe method wraps its query in createFlow so it runs again when
 * a listed table changes. A single TypeConverters instance turns ids, weights, prices, money,
 * percentages and instants into column values and back, for both the insert adapter and the
 * loaders. The three load methods fill a caller's map keyed by id text, using one IN query for
 * each batch of at most 999 keys. Item type text written on insert must match the literals used in
 * the queries and in the enum parser.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.performSuspending
import androidx.room3.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.reports.CommoditySummary
import com.dortano.core.data.reports.MonthlyAmount
import com.dortano.core.data.reports.MonthlyWeight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.converter.TypeConverters
import io.fluidsonic.currency.Currency
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Implements CacheItemDao over one RoomDatabase given at construction. Each public method builds
 * its SQL text, then runs it on a connection that Room supplies for the call, so the class keeps
 * no open statement or connection between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "REDUNDANT_CALL_OF_CONVERSION_METHOD", "PrivatePropertyName", "LocalVariableName", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION")
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
public class ItemDaoImpl(
  __db: RoomDatabase,
) : CacheItemDao {
  /**
   * Created once per DAO and shared by the insert adapter and all three loaders, so every column
   * is encoded and decoded the same way here.
   */
  private val __converters: TypeConverters = TypeConverters()
  /**
   * Exposes the same converter instance to other code in the module, so conversions made there
   * match the ones made here.
   */
  internal val converters: TypeConverters get() = __converters
  /**
   * Shared by insert and insertAll, so a single item and a list of items go through the same
   * statement text and the same binding.
   */
  private val __insertAdapterOfItemEntity: EntityInsertAdapter<ItemEntity> = object : EntityInsertAdapter<ItemEntity>() {
    // INSERT OR REPLACE means a row that clashes on a key is removed and the new row is written in
    // its place, so inserting an item again overwrites it instead of failing. The 18 placeholders
    // follow the column order, and bind must use indexes 1 to 18 in that same order.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `item` (`id`,`account_id`,`ticket_id`,`commodity_id`,`gross`,`tare`,`price`,`pricing_unit`,`deduction`,`contaminationPercentage`,`charge`,`notes`,`reconciliation_id`,`created_at`,`created_by`,`is_manual_price`,`amount`,`item_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds one entity into the prepared statement. Each nullable converter result becomes SQL
    // NULL, and each value the converter returns becomes text or an integer at the index of its
    // column.
    protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
      // The id, account, ticket and creator ids are required. A wrapper that holds no uuid throws
      // IllegalStateException here, before anything is bound, and the row is not written.
      val _data: Uuid = checkNotNull(entity.id.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'ItemId' to a NOT NULL column." }
      // Uuids are stored as text. The converter result is nullable, so the null branch that
      // follows still has to be handled even though the uuid itself is known to be non-null.
      val _tmpId: String? = __converters.uuidToString(_data)
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmpId)
      }
      // The same required-id pattern as the item id, bound at parameter 2 for account_id.
      val _data_1: Uuid = checkNotNull(entity.accountId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." }
      val _tmpAccountId: String? = __converters.uuidToString(_data_1)
      if (_tmpAccountId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpAccountId)
      }
      val _data_2: Uuid = checkNotNull(entity.ticketId.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'TicketId' to a NOT NULL column." }
      val _tmpTicketId: String? = __converters.uuidToString(_data_2)
      if (_tmpTicketId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpTicketId)
      }
      // The commodity id is optional, so a missing wrapper or a missing uuid both end up as SQL
      // NULL. Rows with a NULL commodity_id are left out of every query below that joins
      // commodity.
      val _tmpCommodityId: String? = entity.commodityId?.uuid?.let { __converters.uuidToString(it) }
      if (_tmpCommodityId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpCommodityId)
      }
      // Weights are stored as integers. The report queries treat a NULL gross, tare or deduction
      // as 0 when they work out net weight.
      val _tmpGross: Long? = __converters.weightToLong(entity.gross)
      if (_tmpGross == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpGross)
      }
      val _tmpTare: Long? = __converters.weightToLong(entity.tare)
      if (_tmpTare == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpTare)
      }
      // The price is stored as an integer through its own converter, kept apart from the money
      // converter used for charge and amount.
      val _tmpPrice: Long? = __converters.priceToLong(entity.price)
      if (_tmpPrice == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpPrice)
      }
      // The pricing unit is stored as text from the converter. updatePricing later rewrites this
      // column together with amount.
      val _tmpPricingUnit: String? = __converters.pricingUnitToString(entity.pricingUnit)
      if (_tmpPricingUnit == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpPricingUnit)
      }
      val _tmpDeduction: Long? = __converters.weightToLong(entity.deduction)
      if (_tmpDeduction == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDeduction)
      }
      // The contamination percentage is stored as an integer. A NULL result leaves the column
      // empty.
      val _tmpContaminationPercentage: Long? = __converters.percentageToLong(entity.contaminationPercentage)
      if (_tmpContaminationPercentage == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpContaminationPercentage)
      }
      // The charge is stored through the money converter as an integer. The same converter is used
      // for amount at parameter 17.
      val _tmpCharge: Long? = __converters.moneyToLong(entity.charge)
      if (_tmpCharge == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpCharge)
      }
      // Notes are free text and go in as they are, with no converter.
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpNotes)
      }
      // The reconciliation id is optional. A NULL value here is what the net-weight and
      // unreconciled-item queries test for, so a newly inserted item counts as unreconciled until
      // updateReconciliation sets it.
      val _tmpReconciliationId: String? = entity.reconciliationId?.uuid?.let { __converters.uuidToString(it) }
      if (_tmpReconciliationId == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpReconciliationId)
      }
      // The creation instant is stored as text. The monthly reports pass this column to strftime,
      // and they also compare it with the bound start and end values.
      val _tmpCreatedAt: String? = __converters.instantToString(entity.createdAt)
      if (_tmpCreatedAt == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpCreatedAt)
      }
      // The creator id is required, like the item id. The error message names its wrapper type.
      val _data_3: Uuid = checkNotNull(entity.createdBy.uuid) { "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column." }
      val _tmpCreatedBy: String? = __converters.uuidToString(_data_3)
      if (_tmpCreatedBy == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpCreatedBy)
      }
      // SQLite has no boolean type, so true is stored as 1 and false as 0.
      val _tmp: Int = if (entity.isManualPrice) 1 else 0
      statement.bindLong(16, _tmp.toLong())
      // The money converter encodes the amount as an integer. The SUM(amount) totals in the
      // reports add up these stored integers.
      val _tmpAmount: Long? = __converters.moneyToLong(entity.amount)
      if (_tmpAmount == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpAmount)
      }
      // The item type is always bound as text. The column is never NULL because the enum mapping
      // returns a string for every constant.
      statement.bindText(18, __ItemType_enumToString(entity.itemType))
    }
  }

  /**
   * Assigned once in init from the constructor parameter of the same name. Every method passes it
   * to performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * The constructor parameter and the property share a name, so this.__db is needed to reach the
   * property.
   */
  init {
    this.__db = __db
  }

  /**
   * A write inside a transaction, so a failure partway through the list rolls back the rows
   * already inserted by this call.
   */
  public override suspend fun insertAll(items: List<ItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemEntity.insert(_connection, items)
  }

  /**
   * The same adapter and the same replace-on-conflict rule as insertAll, for one item.
   */
  public override suspend fun insert(item: ItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemEntity.insert(_connection, item)
  }

  /**
   * Returns null when no row has that id. The read runs read-only inside a transaction, so the
   * item row and any rows read with it come from one consistent view.
   */
  public override suspend fun findById(id: Uuid): ItemRelation? {
    val _sql: String = "SELECT * FROM item WHERE id = ?"
    // The raw uuid is wrapped as an ItemId before it is handed to the query object.
    return performSuspending(__db, true, true) { _connection ->
      ItemTicketRelationQuery(_sql, this@ItemDaoImpl, ItemId(id)).invoke(_connection)
    }
  }

  /**
   * Emits the current result first and again whenever any of the four listed tables changes.
   */
  public override fun observeById(id: Uuid): Flow<ItemRelation?> {
    val _sql: String = "SELECT * FROM item WHERE id = ?"
    // Listing commodity, picture and ticket as well as item means an edit to a related row also
    // causes a new emission, not only an edit to the item itself.
    val _tableNames: Array<String> = arrayOf("commodity", "picture", "ticket", "item")
    // The second argument asks for each run to happen inside a transaction, so every emitted value
    // is read from one consistent view.
    return createFlow(__db, true, _tableNames) { ItemRelationQuery(_sql, this@ItemDaoImpl, id).runWith(it) }
  }

  /**
   * Returns only the rounding adjustment rows of one ticket, as plain entities without related
   * rows. An empty list means the ticket has none.
   */
  public override suspend fun getRoundingAdjustmentsForTicket(ticketId: Uuid): List<ItemEntity> {
    // The literal must equal the text that __ItemType_enumToString writes for
    // ItemType.ROUNDING_ADJUSTMENT. If that mapping is renamed, this query stops matching any row.
    val _sql: String = "SELECT * FROM item WHERE item_type = 'ROUNDING_ADJUSTMENT' AND ticket_id = ?"
    // No transaction is requested because a single SELECT of plain rows needs none.
    return performSuspending(__db, true, false) { _connection ->
      queryItemEntities(_connection, _sql, ticketId)
    }
  }

  /**
   * Emits every item of the ticket with its related rows, and emits again when any of the four
   * tables changes.
   */
  public override fun observeByTicket(ticketId: Uuid): Flow<List<ItemRelation>> {
    val _sql: String = "SELECT * FROM item WHERE ticket_id = ?"
    // The same table set as observeById, so changes to pictures, commodities or the ticket also
    // trigger a new list.
    val _tableNames: Array<String> = arrayOf("commodity", "picture", "ticket", "item")
    return createFlow(__db, true, _tableNames, ItemRelationsQuery(_sql, this@ItemDaoImpl, ticketId))
  }

  /**
   * A one-shot read of every item of the ticket, as plain entities. An empty list means the ticket
   * has no items.
   */
  public override suspend fun findByTicket(ticketId: Uuid): List<ItemEntity> {
    val _sql: String = "SELECT * FROM item WHERE ticket_id = ?"
    // A read-only SELECT run without a transaction, as in getRoundingAdjustmentsForTicket.
    return performSuspending(__db, true, false) { _connection ->
      queryItemEntities(_connection, _sql, ticketId)
    }
  }

  /**
   * Emits the net weight still unreconciled for one commodity across tickets that are not voided,
   * and emits again when Item or Ticket changes.
   */
  public override fun observeNetWeightForCommodity(commodityId: Uuid): Flow<Weight?> {
    // A NULL gross, tare or deduction counts as 0. For example, gross 1000, tare 200 and a NULL
    // deduction give 800 for that row. SUM over zero matching rows gives SQL NULL, which is why
    // the flow's value type is nullable. In SQLite, status != 'voided' is not true when status is
    // NULL, so items whose ticket is not found are dropped despite the LEFT JOIN.
    val _sql: String = """
            |
            |            SELECT SUM(COALESCE(gross, 0) - COALESCE(tare, 0) - COALESCE(deduction, 0))
            |            FROM Item
            |            LEFT JOIN Ticket ON Ticket.id = ticket_id
            |            WHERE
            |                commodity_id = ?
            |                AND Ticket.status != 'voided'
            |                AND reconciliation_id IS NULL
            |        
            """.trimMargin()
    // Only Item and Ticket are watched, because commodity and picture rows do not feed this sum.
    val _tableNames: Array<String> = arrayOf("Item", "Ticket")
    // False here means each run happens without a transaction, since only one aggregate SELECT is
    // involved.
    return createFlow(__db, false, _tableNames, NetWeightForCommodityQuery(_sql, this@ItemDaoImpl, commodityId))
  }

  /**
   * Emits the items of a commodity that have no reconciliation yet and whose ticket is not voided,
   * together with their related rows.
   */
  public override fun observeUnreconciledItemsForCommodity(commodityId: Uuid): Flow<List<ItemRelation>> {
    // The inner JOIN on commodity drops items whose commodity row is missing. As in the net-weight
    // query, the status test also drops items whose ticket row is missing. Once
    // updateReconciliation sets reconciliation_id on an item, that item leaves this list.
    val _sql: String = """
            |
            |            SELECT i.*
            |            FROM item i
            |            JOIN commodity c ON commodity_id = c.id
            |            LEFT JOIN ticket t ON t.id = ticket_id
            |            WHERE
            |                i.commodity_id = ?
            |                AND t.status != 'voided'
            |                AND i.reconciliation_id IS NULL
            |        
            """.trimMargin()
    // Watches the same four tables as the other relation flows, so a change to a picture or a
    // ticket updates the list.
    val _tableNames: Array<String> = arrayOf("commodity", "picture", "ticket", "item")
    return createFlow(__db, true, _tableNames, ItemRelationsQuery(_sql, this@ItemDaoImpl, commodityId))
  }

  /**
   * Totals the amount per calendar month for one account over the range from start to end, both
   * ends included. Items on voided tickets are skipped. A null locationId means every location.
   */
  public override suspend fun monthlyAmountsForAccount(
    accountId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyAmount> {
    // strftime('%m') gives a two-digit month and '%Y' a four-digit year, so an item created in
    // March 2024 falls in group month '03', year '2024'. The location test needs the location id
    // bound twice: when it is NULL the first test is true and no location filter applies. There is
    // no ORDER BY, so the SQL sets no order for the rows.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(amount), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            WHERE item.account_id = ?
            |                AND ticket.status != 'voided'
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    // Runs read-only without a transaction, and returns one MonthlyAmount for each month that has
    // at least one matching item.
    return performSuspending(__db, true, false) { _connection ->
      MonthlyAmountsForAccountQuery(_sql, this@ItemDaoImpl, accountId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * The weight counterpart of monthlyAmountsForAccount: the same filters and grouping, but it sums
   * net weight instead of amount.
   */
  public override suspend fun monthlyWeightsForAccount(
    accountId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyWeight> {
    // Each row adds gross minus tare minus deduction, with NULL parts taken as 0. For example, two
    // items of 500−50 and 300−0−20 in one month give 730. The outer COALESCE turns a NULL sum into
    // 0.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(COALESCE(gross,0) - COALESCE(tare,0) - COALESCE(deduction,0)), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            WHERE item.account_id = ?
            |                AND ticket.status != 'voided'
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    // Returns one MonthlyWeight for each month that has matching items. A month with no items has
    // no entry.
    return performSuspending(__db, true, false) { _connection ->
      MonthlyWeightsForAccountQuery(_sql, this@ItemDaoImpl, accountId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * Totals the amount per month for one commodity in place of one account. The date range,
   * voided-ticket rule and optional location filter are the same.
   */
  public override suspend fun monthlyAmountsForCommodity(
    commodityId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyAmount> {
    // commodity_id is filtered directly on item here, so no join with commodity is needed, unlike
    // the category queries.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(amount), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            WHERE ticket.status != 'voided'
            |                AND commodity_id = ?
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      MonthlyAmountsForCommodityQuery(_sql, this@ItemDaoImpl, commodityId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * Net weight per month for one commodity, using the filters of monthlyAmountsForCommodity.
   */
  public override suspend fun monthlyWeightsForCommodity(
    commodityId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyWeight> {
    // The same net-weight expression as the account weight query. Only the WHERE clause filters on
    // commodity_id in place of account_id.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(COALESCE(gross,0) - COALESCE(tare,0) - COALESCE(deduction,0)), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            WHERE ticket.status != 'voided'
            |                AND commodity_id = ?
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      MonthlyWeightsForCommodityQuery(_sql, this@ItemDaoImpl, commodityId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * Totals the amount per month for every commodity in one category.
   */
  public override suspend fun monthlyAmountsForCategory(
    categoryId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyAmount> {
    // category_id is a commodity column, not an item column, so the join with commodity is what
    // allows filtering by category. That inner join also drops items that have no commodity.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(amount), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            JOIN commodity ON commodity.id = commodity_id
            |            WHERE ticket.status != 'voided'
            |                AND category_id = ?
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      MonthlyAmountsForCategoryQuery(_sql, this@ItemDaoImpl, categoryId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * Net weight per month for every commodity in one category.
   */
  public override suspend fun monthlyWeightsForCategory(
    categoryId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<MonthlyWeight> {
    // Joins commodity for category_id, as in monthlyAmountsForCategory, and then applies the usual
    // net-weight expression.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(COALESCE(gross,0) - COALESCE(tare,0) - COALESCE(deduction,0)), 0) AS amount,
            |                strftime('%m', item.created_at) AS month,
            |                strftime('%Y', item.created_at) AS year
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            JOIN commodity ON commodity.id = commodity_id
            |            WHERE ticket.status != 'voided'
            |                AND category_id = ?
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY month, year
            |        
            """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      MonthlyWeightsForCategoryQuery(_sql, this@ItemDaoImpl, categoryId, start, end, locationId).invoke(_connection)
    }
  }

  /**
   * Gives one summary row per commodity an account traded in the range, with total net weight,
   * total amount, commodity id and name, and category name.
   */
  public override suspend fun commoditySummariesForAccount(
    accountId: Uuid,
    start: Instant,
    end: Instant,
    locationId: Uuid?,
  ): List<CommoditySummary> {
    // The inner joins on commodity and category drop items that have no commodity, or whose
    // commodity has no matching category. Rows are grouped by commodity and sorted by category
    // name and then commodity name, so commodities of one category come out next to each other.
    val _sql: String = """
            |
            |            SELECT
            |                COALESCE(SUM(COALESCE(gross,0) - COALESCE(tare,0) - COALESCE(deduction,0)), 0) AS weight,
            |                COALESCE(SUM(item.amount), 0) AS amount,
            |                commodity.id,
            |                commodity.name,
            |                category.name AS categoryName
            |            FROM item
            |            JOIN ticket ON ticket.id = ticket_id
            |            JOIN commodity ON commodity.id = commodity_id
            |            JOIN category ON category.id = category_id
            |            WHERE item.account_id = ?
            |                AND ticket.status != 'voided'
            |                AND item.created_at >= ?
            |                AND item.created_at <= ?
            |                AND (? IS NULL OR ticket.location_id = ?)
            |            GROUP BY commodity_id
            |            ORDER BY category.name, commodity.name
            |        
            """.trimMargin()
    // Runs read-only without a transaction. The date range and location are bound in the same way
    // as in the monthly queries.
    return performSuspending(__db, true, false) { _connection ->
      queryCommoditySummaries(_connection, _sql, accountId, start, end, locationId)
    }
  }

  /**
   * Removes at most one row, since the filter is on id. Deleting an id that does not exist changes
   * nothing and raises no error.
   */
  public override suspend fun deleteById(id: Uuid) {
    val _sql: String = "DELETE FROM item where id = ?"
    return performSuspending(__db, false, true) { _connection ->
      DeleteItemByIdQuery(_sql, this@ItemDaoImpl, id).invoke(_connection)
    }
  }

  /**
   * Deletes every item whose id is in the list, in one statement.
   */
  public override suspend fun deleteByIds(ids: List<ItemId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM item WHERE id IN (")
    val _inputSize: Int = ids.size
    // Adds one placeholder for each id, so three ids give "DELETE FROM item WHERE id IN (?,?,?)".
    // The SQL text therefore depends on the list size and is built for each call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // A write transaction. The query object binds the ids in list order, starting at parameter 1.
    return performSuspending(__db, false, true) { _connection ->
      DeleteItemsByIdsQuery(_sql, ids, this@ItemDaoImpl).invoke(_connection)
    }
  }

  /**
   * Points one item at another commodity. Reports that filter by commodity or category pick up the
   * change on their next run, and the observe flows emit again.
   */
  public override suspend fun updateCommodity(id: Uuid, commodityId: Uuid) {
    val _sql: String = "UPDATE item SET commodity_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateCommodityQuery(_sql, this@ItemDaoImpl, commodityId, id).invoke(_connection)
    }
  }

  /**
   * Changes the pricing unit and stores a new amount in the same statement. The amount is passed
   * in as a raw Long, so the caller must supply the value that matches the new unit.
   */
  public override suspend fun updatePricing(
    id: Uuid,
    unit: PricingUnit,
    amount: Long,
  ) {
    // Both columns change in one UPDATE, so a reader never sees the new unit stored with the old
    // amount.
    val _sql: String = "UPDATE item SET pricing_unit = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdatePricingQuery(_sql, this@ItemDaoImpl, unit, amount, id).invoke(_connection)
    }
  }

  /**
   * Stores a new gross weight and the amount that goes with it in one statement. Net-weight
   * reports use the new gross on their next run.
   */
  public override suspend fun updateGross(
    id: Uuid,
    weight: Weight,
    amount: Long,
  ) {
    val _sql: String = "UPDATE item SET gross = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateGrossQuery(_sql, this@ItemDaoImpl, weight, amount, id).invoke(_connection)
    }
  }

  /**
   * Like updateGross, but for tare, which is subtracted in every net-weight sum.
   */
  public override suspend fun updateTare(
    id: Uuid,
    weight: Weight,
    amount: Long,
  ) {
    val _sql: String = "UPDATE item SET tare = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateTareQuery(_sql, this@ItemDaoImpl, weight, amount, id).invoke(_connection)
    }
  }

  /**
   * Like updateGross, but for the deduction, which is also subtracted in every net-weight sum.
   */
  public override suspend fun updateDeduction(
    id: Uuid,
    weight: Weight,
    amount: Long,
  ) {
    val _sql: String = "UPDATE item SET deduction = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateDeductionQuery(_sql, this@ItemDaoImpl, weight, amount, id).invoke(_connection)
    }
  }

  /**
   * Sets or clears the contamination percentage, together with the amount. A null percentage
   * leaves the column NULL.
   */
  public override suspend fun updateContamination(
    id: Uuid,
    percentage: Percentage?,
    amount: Long,
  ) {
    // Only the percentage and the amount change. Gross, tare and deduction keep their values.
    val _sql: String = "UPDATE item SET contaminationPercentage = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateContaminationQuery(_sql, this@ItemDaoImpl, percentage, amount, id).invoke(_connection)
    }
  }

  /**
   * Stores a new price, whether it was set by hand, and the matching amount, all in one statement.
   */
  public override suspend fun updatePrice(
    id: Uuid,
    price: Price,
    isManualPrice: Boolean,
    amount: Long,
  ) {
    // is_manual_price is written in the same statement as the price, so the flag always describes
    // the stored price.
    val _sql: String = "UPDATE item SET price = ?, is_manual_price = ?, amount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdatePriceQuery(_sql, this@ItemDaoImpl, price, isManualPrice, amount, id).invoke(_connection)
    }
  }

  /**
   * Moves an item to another ticket. Which ticket it belongs to decides whether the voided-ticket
   * rule and the location filter in the reports include it.
   */
  public override suspend fun updateTicket(id: Uuid, ticketId: Uuid) {
    val _sql: String = "UPDATE item SET ticket_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateTicketQuery(_sql, this@ItemDaoImpl, ticketId, id).invoke(_connection)
    }
  }

  /**
   * Replaces the notes text. The parameter is non-null, so this method cannot clear the column to
   * NULL.
   */
  public override suspend fun updateNotes(id: Uuid, notes: String) {
    val _sql: String = "UPDATE item SET notes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      UpdateNotesQuery(_sql, notes, this@ItemDaoImpl, id).invoke(_connection)
    }
  }

  /**
   * Marks a group of items with one reconciliation id in one statement. Afterwards they drop out
   * of the net-weight flow and the unreconciled-items flow.
   */
  public override suspend fun updateReconciliation(reconciliationId: Uuid,
      items: List<ItemId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The reconciliation id takes parameter 1, so the item ids start at parameter 2.
    _stringBuilder.append("UPDATE item SET reconciliation_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = items.size
    // For example, two items give "UPDATE item SET reconciliation_id = ? WHERE id IN (?,?)", with
    // three parameters in all.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      UpdateReconciliationQuery(_sql, reconciliationId, this@ItemDaoImpl, items).invoke(_connection)
    }
  }

  /**
   * Fills the caller's map, keyed by commodity id text, with the commodity rows it finds. A key
   * with no matching row keeps whatever value the caller put there.
   */
  internal suspend fun loadCommoditiesInto(_connection: SQLiteConnection,
      _map: MutableMap<String, CommodityEntity?>) {
    // This is a live view of the map's keys, not a copy. The loop below only replaces values and
    // never adds keys, so the view stays valid while it is read.
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return 
    }
    // SQLite limits how many parameters one statement can bind, so larger maps go through
    // recursiveFetchMap. It hands this method smaller maps, each within the limit, and copies
    // their results back.
    if (_map.size > 999) {
      // False marks the values as single entities, not lists.
      recursiveFetchMap(_map, false) { _tmpMap ->
        loadCommoditiesInto(_connection, _tmpMap)
      }
      return 
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SELECT lists the columns in a fixed order, and the reads below use indexes 0 to 11 in
    // that same order. Adding or moving a column here means shifting those indexes as well.
    _stringBuilder.append("SELECT `id`, `account_id`, `name`, `button_name`, `category_id`, `unit_of_measure`, `is_vehicle`, `text_color`, `background_color`, `purchasable`, `sellable`, `public_price` FROM `commodity`")
    _stringBuilder.append(" WHERE `id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The statement is prepared before the try block, and the finally block closes it on every
    // path below, including the early return.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Bind indexes in SQLite start at 1.
    var _argIndex: Int = 1
    for (_item in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    // Everything after this point runs inside try, so the statement is closed even when a
    // conversion error is thrown.
    try {
      // The key column is looked up by name and not by position. It returns -1 if the result has
      // no id column.
      val _stmtIndex: Int = getColumnIndex(_stmt, "id")
      // Without a key column, no row can be matched to the map, so the method returns and the map
      // is left unchanged.
      if (_stmtIndex == -1) {
        return 
      }
      // Each step moves to the next row and returns false once the rows run out.
      while (_stmt.step()) {
        val _key: String
        _key = _stmt.getText(_stmtIndex)
        // A row is kept only if its id is one of the requested keys.
        if (_map.containsKey(_key)) {
          val _item_1: CommodityEntity
          val _tmpId: String?
          if (_stmt.isNull(0)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getText(0)
          }
          // A NULL or unparsable id, account or category ends the whole load with
          // IllegalStateException from error(), not just this row.
          val _tmp: Uuid? = __converters.stringToUuid(_tmpId)
          // Required columns use this same check throughout the three loaders.
          if (_tmp == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_1: CommodityId = CommodityId(_tmp)
          val _tmpAccountId: String?
          if (_stmt.isNull(1)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(1)
          }
          val _tmp_2: Uuid? = __converters.stringToUuid(_tmpAccountId)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_3: AccountId = AccountId(_tmp_2)
          val _tmpName: String
          _tmpName = _stmt.getText(2)
          val _tmpButtonName: String?
          if (_stmt.isNull(3)) {
            _tmpButtonName = null
          } else {
            _tmpButtonName = _stmt.getText(3)
          }
          val _tmpCategoryId: String?
          if (_stmt.isNull(4)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _stmt.getText(4)
          }
          val _tmp_4: Uuid? = __converters.stringToUuid(_tmpCategoryId)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_5: CategoryId = CategoryId(_tmp_4)
          // Accepts only COUNT, POUND and KILOGRAM. Any other text throws IllegalArgumentException
          // and stops the load.
          val _tmp_6: UnitOfMeasure = __UnitOfMeasure_stringToEnum(_stmt.getText(5))
          val _tmpIsVehicle: Boolean
          val _tmp_7: Int
          // Booleans come back as integers, and any non-zero value is read as true.
          _tmp_7 = _stmt.getLong(6).toInt()
          _tmpIsVehicle = _tmp_7 != 0
          val _tmpTextColor: String?
          if (_stmt.isNull(7)) {
            _tmpTextColor = null
          } else {
            _tmpTextColor = _stmt.getText(7)
          }
          val _tmpBackgroundColor: String?
          if (_stmt.isNull(8)) {
            _tmpBackgroundColor = null
          } else {
            _tmpBackgroundColor = _stmt.getText(8)
          }
          val _tmpPurchasable: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(9).toInt()
          _tmpPurchasable = _tmp_8 != 0
          val _tmpSellable: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(10).toInt()
          _tmpSellable = _tmp_9 != 0
          val _tmpPublicPrice: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(11).toInt()
          _tmpPublicPrice = _tmp_10 != 0
          // Named arguments tie each value to its field, whatever order the columns are read in.
          _item_1 = CommodityEntity(id = _tmp_1, accountId = _tmp_3, name = _tmpName, buttonName =
              _tmpButtonName, categoryId = _tmp_5, unitOfMeasure = _tmp_6, isVehicle =
              _tmpIsVehicle, textColor = _tmpTextColor, backgroundColor = _tmpBackgroundColor,
              purchasable = _tmpPurchasable, sellable = _tmpSellable, publicPrice = _tmpPublicPrice)
          // Replaces the caller's placeholder value for this key with the loaded entity.
          _map.put(_key, _item_1)
        }
      }
    } finally {
      // Always runs, so the prepared statement does not outlive the call.
      _stmt.close()
    }
  }

  /**
   * Appends the pictures of each entity to the list the caller placed under that entity's id. An
   * entity can have several pictures, and one with none keeps the list it came with.
   */
  internal suspend fun loadPicturesInto(_connection: SQLiteConnection,
      _map: MutableMap<String, MutableList<PictureEntity>>) {
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return 
    }
    // Uses the same 999-key limit and splitting as loadCommoditiesInto.
    if (_map.size > 999) {
      // True marks the map values as lists, so the result of each split is merged as a list of
      // pictures.
      recursiveFetchMap(_map, true) { _tmpMap ->
        loadPicturesInto(_connection, _tmpMap)
      }
      return 
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Matches pictures by entity_id, not by the picture's own key. Column indexes 0 to 5 follow
    // this SELECT list.
    _stringBuilder.append("SELECT `account_id`, `entity_id`, `label`, `entity_path`, `modified_at`, `local_path` FROM `picture`")
    _stringBuilder.append(" WHERE `entity_id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // The map key is the entity_id column, found by name. If it is missing, the method returns
      // with the lists unchanged.
      val _stmtIndex: Int = getColumnIndex(_stmt, "entity_id")
      if (_stmtIndex == -1) {
        return 
      }
      while (_stmt.step()) {
        val _key: String
        _key = _stmt.getText(_stmtIndex)
        // Rows for ids that were not requested get a null here and are skipped.
        val _values: MutableList<PictureEntity>? = _map.get(_key)
        if (_values != null) {
          val _item_1: PictureEntity
          val _tmpAccountId: String?
          if (_stmt.isNull(0)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(0)
          }
          val _tmp: Uuid? = __converters.stringToUuid(_tmpAccountId)
          if (_tmp == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_1: AccountId = AccountId(_tmp)
          val _tmpEntityId: String?
          if (_stmt.isNull(1)) {
            _tmpEntityId = null
          } else {
            _tmpEntityId = _stmt.getText(1)
          }
          val _tmp_2: Uuid? = __converters.stringToUuid(_tmpEntityId)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          // Label and path are read as text without a NULL check first.
          val _tmpLabel: String?
          _tmpLabel = _stmt.getText(2)
          val _tmpEntityPath: String?
          _tmpEntityPath = _stmt.getText(3)
          val _tmp_3: String?
          if (_stmt.isNull(4)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(4)
          }
          val _tmp_4: Instant? = __converters.stringToInstant(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(5)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(5)
          }
          // entityId stays a plain Uuid here and is not wrapped in a typed id.
          _item_1 = PictureEntity(accountId = _tmp_1, entityId = _tmp_2, label = _tmpLabel,
              entityPath = _tmpEntityPath, modifiedAt = _tmp_4, localPath = _tmpLocalPath)
          // Appends to the list the caller supplied, so any pictures already in it are kept.
          _values.add(_item_1)
        }
      }
    } finally {
      // Closes the statement on every path, as in the other loaders.
      _stmt.close()
    }
  }

  /**
   * Fills a map keyed by ticket id text with ticket rows. Keys with no matching ticket keep the
   * caller's value.
   */
  internal suspend fun loadTicketsInto(_connection: SQLiteConnection,
      _map: MutableMap<String, TicketEntity?>) {
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return 
    }
    // Larger maps are split in the same way as commodities. False again marks single-entity
    // values.
    if (_map.size > 999) {
      recursiveFetchMap(_map, false) { _tmpMap ->
        loadTicketsInto(_connection, _tmpMap)
      }
      return 
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The reads below follow this column order from 0 to 14. Status goes through
    // stringToTicketStatus, and the report queries compare the same column with the literal
    // 'voided'.
    _stringBuilder.append("SELECT `id`, `account_id`, `location_id`, `serial_number`, `tentative_serial_number`, `currency`, `status`, `description`, `vendor_id`, `driver_id`, `vehicle_id`, `price_list_id`, `created_at`, `modified_at`, `active_device_id` FROM `ticket`")
    _stringBuilder.append(" WHERE `id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // Tickets are keyed by their id column, found by name.
      val _stmtIndex: Int = getColumnIndex(_stmt, "id")
      if (_stmtIndex == -1) {
        return 
      }
      while (_stmt.step()) {
        val _key: String
        _key = _stmt.getText(_stmtIndex)
        if (_map.containsKey(_key)) {
          val _item_1: TicketEntity
          val _tmpId: String?
          if (_stmt.isNull(0)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getText(0)
          }
          val _tmp: Uuid? = __converters.stringToUuid(_tmpId)
          if (_tmp == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_1: TicketId = TicketId(_tmp)
          val _tmpAccountId: String?
          if (_stmt.isNull(1)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(1)
          }
          val _tmp_2: Uuid? = __converters.stringToUuid(_tmpAccountId)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_3: AccountId = AccountId(_tmp_2)
          val _tmpLocationId: String?
          if (_stmt.isNull(2)) {
            _tmpLocationId = null
          } else {
            _tmpLocationId = _stmt.getText(2)
          }
          val _tmp_4: Uuid? = __converters.stringToUuid(_tmpLocationId)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
          }
          val _tmp_5: LocationId = LocationId(_tmp_4)
          // Serial numbers are read as Long and narrowed to Int, and a NULL gives null.
          val _tmpSerialNumber: Int?
          if (_stmt.isNull(3)) {
            _tmpSerialNumber = null
          } else {
            _tmpSerialNumber = _stmt.getLong(3).toInt()
          }
          val _tmpTentativeSerialNumber: Int?
          if (_stmt.isNull(4)) {
            _tmpTentativeSerialNumber = null
          } else {
            _tmpTentativeSerialNumber = _stmt.getLong(4).toInt()
          }
          val _tmpCurrency: String?
          if (_stmt.isNull(5)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(5)
          }
          val _tmp_6: Currency? = __converters.stringToCurrency(_tmpCurrency)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
          }
          val _tmpStatus: String?
          if (_stmt.isNull(6)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(6)
          }
          val _tmp_7: TicketStatus? = __converters.stringToTicketStatus(_tmpStatus)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'com.dortano.core.model.TicketStatus', but it was NULL.")
          }
          val _tmpDescription: String?
          if (_stmt.isNull(7)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(7)
          }
          // Vendor, driver, vehicle and price-list ids are optional. A NULL gives a null id, but a
          // value that does not parse as a uuid throws.
          val _tmpVendorId: CustomerId?
          if (_stmt.isNull(8)) {
            _tmpVendorId = null
          } else {
            // This inner NULL check repeats the outer one, so only its else branch runs here.
            val _tmp_8: String?
            if (_stmt.isNull(8)) {
              _tmp_8 = null
            } else {
              _tmp_8 = _stmt.getText(8)
            }
            val _tmp_9: Uuid? = __converters.stringToUuid(_tmp_8)
            if (_tmp_9 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpVendorId = CustomerId(_tmp_9)
          }
          val _tmpDriverId: CustomerId?
          if (_stmt.isNull(9)) {
            _tmpDriverId = null
          } else {
            val _tmp_10: String?
            if (_stmt.isNull(9)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _stmt.getText(9)
            }
            val _tmp_11: Uuid? = __converters.stringToUuid(_tmp_10)
            if (_tmp_11 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpDriverId = CustomerId(_tmp_11)
          }
          val _tmpVehicleId: VehicleId?
          if (_stmt.isNull(10)) {
            _tmpVehicleId = null
          } else {
            val _tmp_12: String?
            if (_stmt.isNull(10)) {
              _tmp_12 = null
            } else {
              _tmp_12 = _stmt.getText(10)
            }
            val _tmp_13: Uuid? = __converters.stringToUuid(_tmp_12)
            if (_tmp_13 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpVehicleId = VehicleId(_tmp_13)
          }
          val _tmpPriceListId: PriceListId?
          if (_stmt.isNull(11)) {
            _tmpPriceListId = null
          } else {
            val _tmp_14: String?
            if (_stmt.isNull(11)) {
              _tmp_14 = null
            } else {
              _tmp_14 = _stmt.getText(11)
            }
            val _tmp_15: Uuid? = __converters.stringToUuid(_tmp_14)
            if (_tmp_15 == null) {
              error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
            }
            _tmpPriceListId = PriceListId(_tmp_15)
          }
          val _tmp_16: String?
          if (_stmt.isNull(12)) {
            _tmp_16 = null
          } else {
            _tmp_16 = _stmt.getText(12)
          }
          // Both timestamps are required. A NULL or unparsable value throws, just like a missing
          // id.
          val _tmpCreatedAt: Instant? = __converters.stringToInstant(_tmp_16)
          if (_tmpCreatedAt == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          }
          val _tmp_17: String?
          if (_stmt.isNull(13)) {
            _tmp_17 = null
          } else {
            _tmp_17 = _stmt.getText(13)
          }
          val _tmpModifiedAt: Instant? = __converters.stringToInstant(_tmp_17)
          if (_tmpModifiedAt == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          }
          val _tmpActiveDeviceId: String?
          if (_stmt.isNull(14)) {
            _tmpActiveDeviceId = null
          } else {
            _tmpActiveDeviceId = _stmt.getText(14)
          }
          // activeDeviceId is converted at construction, and the converter receives the nullable
          // text as it was read.
          _item_1 = TicketEntity(id = _tmp_1, accountId = _tmp_3, locationId = _tmp_5,
              serialNumber = _tmpSerialNumber, tentativeSerialNumber = _tmpTentativeSerialNumber,
              currency = _tmp_6, status = _tmp_7, description = _tmpDescription, vendorId =
              _tmpVendorId, driverId = _tmpDriverId, vehicleId = _tmpVehicleId, priceListId =
              _tmpPriceListId, createdAt = _tmpCreatedAt, modifiedAt = _tmpModifiedAt,
              activeDeviceId = __converters.stringToDeviceId(_tmpActiveDeviceId))
          // Stores the loaded ticket under its id text, replacing the caller's placeholder.
          _map.put(_key, _item_1)
        }
      }
    } finally {
      // Closes the statement on every path.
      _stmt.close()
    }
  }

  /**
   * The when has no else branch, so a new ItemType constant will not compile until it is mapped
   * here. The text it returns is what the insert adapter writes and what
   * getRoundingAdjustmentsForTicket matches.
   */
  private fun __ItemType_enumToString(_value: ItemType): String = when (_value) {
    ItemType.COMMODITY -> "COMMODITY"
    ItemType.ROUNDING_ADJUSTMENT -> "ROUNDING_ADJUSTMENT"
  }

  /**
   * Turns stored text back into a UnitOfMeasure. The match is exact and case-sensitive, so 'pound'
   * in lower case throws.
   */
  private fun __UnitOfMeasure_stringToEnum(_value: String): UnitOfMeasure = when (_value) {
    "COUNT" -> UnitOfMeasure.COUNT
    "POUND" -> UnitOfMeasure.POUND
    "KILOGRAM" -> UnitOfMeasure.KILOGRAM
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * The inverse of __ItemType_enumToString. It is internal, so code elsewhere in the module can
   * decode the item_type column with the same rules, and unknown text throws
   * IllegalArgumentException.
   */
  internal fun __ItemType_stringToEnum(_value: String): ItemType = when (_value) {
    "COMMODITY" -> ItemType.COMMODITY
    "ROUNDING_ADJUSTMENT" -> ItemType.ROUNDING_ADJUSTMENT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Room asks the companion for the auto-migration specs this DAO needs.
   */
  public companion object {
    /**
     * Both lists are empty, so this DAO adds no auto-migration specs of its own.
     */
    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()

    public fun getAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
