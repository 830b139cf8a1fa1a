/*
 * Runs the item statements that ItemDaoImpl hands a connection to, using two small binding helpers
 * they share. Reads come in three forms: one step for a single aggregate row, two passes over item
 * rows to attach related rows, or monthly totals mapped through queryMonthly. Every write goes
 * through runWrite, which prepares, binds, steps once and closes. Each class keeps its SQL and
 * arguments from construction and reads dao.converters only when invoked. Its fixed placeholder
 * numbering must match the SQL string the caller passes in.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.reports.MonthlyAmount
import com.dortano.core.data.reports.MonthlyWeight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Identifiable
import com.dortano.core.model.ItemId
import com.dortano.core.model.LocationId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.TicketEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid

/*
 * The statement classes ItemDaoImpl runs, in the shape of the code Room generates for them: each
 * binds its arguments in placeholder order, steps, and closes the statement in finally.
 */

private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
  // bindText takes a non-null String, so a null value must go through bindNull instead. This lets
  // nullable converter output be bound at any position.
  if (value == null) {
    bindNull(index)
  } else {
    bindText(index, value)
  }
}

/**
 * Same split for integers: a null Long becomes SQL NULL rather than being forced through bindLong.
 */
private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
  if (value == null) {
    bindNull(index)
  } else {
    bindLong(index, value)
  }
}

/**
 * The sum in the first column of the only row, or null when the sum is NULL (no matching items).
 */
internal class NetWeightForCommodityQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val commodityId: Uuid,
) : suspend (SQLiteConnection) -> Weight? {
  /**
   * Steps once and reads only column 0, so any further rows are ignored. A NULL sum and a missing
   * row both come back as null; the first does so by handing null to longToWeight.
   */
  override suspend fun invoke(_connection: SQLiteConnection): Weight? {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // The raw Uuid is wrapped in CommodityId so it is turned into text by the same
      // modelIdToString conversion the other id bindings use.
      _stmt.bindTextOrNull(1, dao.converters.modelIdToString(CommodityId(commodityId)))
      val _result: Weight?
      if (_stmt.step()) {
        // getLong on a NULL column reads as 0, so isNull is checked first to keep a NULL sum apart
        // from a real sum of 0.
        val _tmp: Long? = if (_stmt.isNull(0)) null else _stmt.getLong(0)
        _result = dao.converters.longToWeight(_tmp)
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}

/**
 * Every item row the query returns, each with its commodity, pictures and ticket. Relations are
 * collected in a first pass, loaded in one query each, then attached in a second pass.
 */
internal class ItemRelationsQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val commodityId: Uuid,
) : suspend (SQLiteConnection) -> List<ItemRelation> {
  /**
   * The first loop only gathers keys. The commodity map gets each non-null commodity_id, the
   * pictures map gets an empty list per item id, and the ticket map gets each ticket_id, all with
   * placeholder values. Because these are maps, an id shared by several items is requested once;
   * for example, three items on one ticket leave a single ticket key.
   */
  override suspend fun invoke(_connection: SQLiteConnection): List<ItemRelation> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bindTextOrNull(1, dao.converters.modelIdToString(CommodityId(commodityId)))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticket_id")
      val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
      val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
      val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfPricingUnit: Int = getColumnIndexOrThrow(_stmt, "pricing_unit")
      val _columnIndexOfDeduction: Int = getColumnIndexOrThrow(_stmt, "deduction")
      val _columnIndexOfContaminationPercentage: Int = getColumnIndexOrThrow(_stmt, "contaminationPercentage")
      val _columnIndexOfCharge: Int = getColumnIndexOrThrow(_stmt, "charge")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
      val _columnIndexOfIsManualPrice: Int = getColumnIndexOrThrow(_stmt, "is_manual_price")
      val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
      val _columnIndexOfItemType: Int = getColumnIndexOrThrow(_stmt, "item_type")
      val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
      val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
      val _collectionTicket: MutableMap<String, TicketEntity?> = mutableMapOf()
      while (_stmt.step()) {
        // Items without a commodity add no key, so nothing is looked up for them and they later
        // get a null commodity.
        if (!_stmt.isNull(_columnIndexOfCommodityId)) {
          _collectionCommodity.put(_stmt.getText(_columnIndexOfCommodityId), null)
        }
        val _tmpKey: String = _stmt.getText(_columnIndexOfId)
        // The containsKey guard keeps an existing list in place instead of replacing it when an
        // item id repeats.
        if (!_collectionPictures.containsKey(_tmpKey)) {
          _collectionPictures.put(_tmpKey, mutableListOf())
        }
        // ticket_id is read with no NULL check because the second pass treats the ticket as
        // required.
        _collectionTicket.put(_stmt.getText(_columnIndexOfTicketId), null)
      }
      // reset rewinds the statement so the same rows can be stepped again below. SQLite keeps
      // bindings across a reset, so the commodity id does not need rebinding.
      _stmt.reset()
      // The three loaders run on the same connection between the two passes and fill the maps in
      // place. The second pass only reads what they left there.
      dao.loadCommoditiesInto(_connection, _collectionCommodity)
      dao.loadPicturesInto(_connection, _collectionPictures)
      dao.loadTicketsInto(_connection, _collectionTicket)
      val _result: MutableList<ItemRelation> = mutableListOf()
      // The second pass rebuilds each ItemEntity in row order and pairs it with its looked-up
      // relations, so the result follows the query's own ordering.
      while (_stmt.step()) {
        // Required values (the three ids, created_at and created_by) fail through error() when
        // their converter yields null. Nullable columns are NULL-checked before conversion and
        // passed on as null. is_manual_price is read as an integer where any non-zero value is
        // true.
        val _tmpItem = ItemEntity(
          ItemId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")),
          AccountId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")),
          TicketId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfTicketId)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")),
          if (_stmt.isNull(_columnIndexOfCommodityId)) null else CommodityId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfCommodityId))),
          dao.converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross)),
          dao.converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare)),
          dao.converters.longToPrice(if (_stmt.isNull(_columnIndexOfPrice)) null else _stmt.getLong(_columnIndexOfPrice)),
          dao.converters.stringToPricingUnit(if (_stmt.isNull(_columnIndexOfPricingUnit)) null else _stmt.getText(_columnIndexOfPricingUnit)),
          dao.converters.longToWeight(if (_stmt.isNull(_columnIndexOfDeduction)) null else _stmt.getLong(_columnIndexOfDeduction)),
          dao.converters.longToPercentage(if (_stmt.isNull(_columnIndexOfContaminationPercentage)) null else _stmt.getLong(_columnIndexOfContaminationPercentage)),
          dao.converters.longToMoney(if (_stmt.isNull(_columnIndexOfCharge)) null else _stmt.getLong(_columnIndexOfCharge)),
          if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes),
          if (_stmt.isNull(_columnIndexOfReconciliationId)) null else ReconciliationId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfReconciliationId))),
          dao.converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt)) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL."),
          UserId(dao.converters.stringToUuid(_stmt.getText(_columnIndexOfCreatedBy)) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")),
          _stmt.getLong(_columnIndexOfIsManualPrice).toInt() != 0,
          dao.converters.longToMoney(if (_stmt.isNull(_columnIndexOfAmount)) null else _stmt.getLong(_columnIndexOfAmount)),
          dao.__ItemType_stringToEnum(_stmt.getText(_columnIndexOfItemType)),
        )
        // A null commodity_id skips the lookup, while a non-null one that the loader did not fill
        // still yields null here.
        val _tmpCommodity: CommodityEntity? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _collectionCommodity.get(_stmt.getText(_columnIndexOfCommodityId))
        // getValue cannot miss here, because the first pass created a list for every item id it
        // saw.
        val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_stmt.getText(_columnIndexOfId))
        // A ticket key the loader left null makes the whole call throw, so one item with an
        // unmatched ticket_id fails the entire list.
        val _tmpTicket: TicketEntity = _collectionTicket.get(_stmt.getText(_columnIndexOfTicketId))
            ?: throw IllegalStateException("Relationship item 'ticket' was expected to be NON-NULL but is NULL in @Relation involving parent columns named 'ticket_id' and entityColumns named 'id''.")
        _result.add(ItemRelation(_tmpItem, _tmpCommodity, _tmpPicturesCollection, _tmpTicket))
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a converter or a relation check throws
      // part way through the rows.
      _stmt.close()
    }
  }
}

/**
 * Runs a monthly total: binds the owner id, the two inclusive bounds and the location twice, then
 * reads each row as (total, month, year).
 */
private fun <T> ItemDaoImpl.queryMonthly(
  _connection: SQLiteConnection,
  sql: String,
  ownerId: Identifiable,
  start: Instant,
  end: Instant,
  locationId: Uuid?,
  row: (year: Int, month: Int, total: Long) -> T,
): List<T> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Any Identifiable goes through the same modelIdToString, so one helper serves account,
    // commodity and category totals. The SQL decides which column the id is compared against.
    _stmt.bindTextOrNull(1, converters.modelIdToString(ownerId))
    // The bounds are bound exactly as instantToString renders them. Nothing here rounds them to
    // whole months, so that is up to the caller.
    _stmt.bindTextOrNull(2, converters.instantToString(start))
    _stmt.bindTextOrNull(3, converters.instantToString(end))
    // A null locationId is not wrapped, so whatever modelIdToString returns for null is bound. The
    // same string fills both positions 4 and 5, letting the statement use the location in two
    // places.
    val _tmpLocationId: String? = converters.modelIdToString(locationId?.let { LocationId(it) })
    _stmt.bindTextOrNull(4, _tmpLocationId)
    _stmt.bindTextOrNull(5, _tmpLocationId)
    val _result: MutableList<T> = mutableListOf()
    while (_stmt.step()) {
      // Columns are read by position, not by name: 0 is the total, 1 the month and 2 the year.
      // They are passed to row in (year, month, total) order, so a row (total 1250, month 3, year
      // y) becomes row(y, 3, 1250). Month and year are narrowed with toInt().
      _result.add(row(_stmt.getLong(2).toInt(), _stmt.getLong(1).toInt(), _stmt.getLong(0)))
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Binds an AccountId as owner and wraps each raw total as Money, so the SQL must sum a money
 * column for the values to mean Money.
 */
internal class MonthlyAmountsForAccountQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val accountId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyAmount> =
      dao.queryMonthly(_connection, sql, AccountId(accountId), start, end, locationId) { year, month, total ->
        MonthlyAmount(year, month, Money(total))
      }
}

/**
 * Same account binding as the class above, but each raw total is wrapped as Weight.
 */
internal class MonthlyWeightsForAccountQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val accountId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyWeight> =
      dao.queryMonthly(_connection, sql, AccountId(accountId), start, end, locationId) { year, month, total ->
        MonthlyWeight(year, month, Weight(total))
      }
}

/**
 * Binds a CommodityId as owner and wraps each raw total as Money.
 */
internal class MonthlyAmountsForCommodityQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val commodityId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyAmount> =
      dao.queryMonthly(_connection, sql, CommodityId(commodityId), start, end, locationId) { year, month, total ->
        MonthlyAmount(year, month, Money(total))
      }
}

/**
 * Binds a CommodityId as owner and wraps each raw total as Weight.
 */
internal class MonthlyWeightsForCommodityQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val commodityId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyWeight> =
      dao.queryMonthly(_connection, sql, CommodityId(commodityId), start, end, locationId) { year, month, total ->
        MonthlyWeight(year, month, Weight(total))
      }
}

/**
 * Binds a CategoryId as owner and wraps each raw total as Money.
 */
internal class MonthlyAmountsForCategoryQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val categoryId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyAmount> =
      dao.queryMonthly(_connection, sql, CategoryId(categoryId), start, end, locationId) { year, month, total ->
        MonthlyAmount(year, month, Money(total))
      }
}

/**
 * Binds a CategoryId as owner and wraps each raw total as Weight.
 */
internal class MonthlyWeightsForCategoryQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val categoryId: Uuid,
  private val start: Instant,
  private val end: Instant,
  private val locationId: Uuid?,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): List<MonthlyWeight> =
      dao.queryMonthly(_connection, sql, CategoryId(categoryId), start, end, locationId) { year, month, total ->
        MonthlyWeight(year, month, Weight(total))
      }
}

/**
 * Binds the values in placeholder order and runs one write statement.
 */
private fun runWrite(_connection: SQLiteConnection, sql: String, bind: SQLiteStatement.() -> Unit) {
  // The Boolean from step is not read, since a write yields no rows. Whatever bind or step throws
  // still reaches the caller, after close runs.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // bind runs with the statement as its receiver, so the lambdas below call the bind methods on
    // it directly.
    _stmt.bind()
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

internal class DeleteItemByIdQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // The raw Uuid is turned into text with uuidToString, whereas the list delete below goes
    // through modelIdToString on ItemId.
    bindTextOrNull(1, dao.converters.uuidToString(id))
  }
}

internal class DeleteItemsByIdsQuery(
  private val sql: String,
  private val ids: List<ItemId>,
  private val dao: ItemDaoImpl,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // Ids are bound from 1 in list order, so three ids fill 1, 2 and 3. The SQL must hold exactly
    // ids.size placeholders.
    var _argIndex: Int = 1
    for (_item: ItemId in ids) {
      bindTextOrNull(_argIndex, dao.converters.modelIdToString(_item))
      _argIndex++
    }
  }
}

internal class UpdateCommodityQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val commodityId: Uuid,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // Position 1 is the new commodity and 2 is the item being changed. Swapping them would write
    // the item id into the commodity column.
    bindTextOrNull(1, dao.converters.uuidToString(commodityId))
    bindTextOrNull(2, dao.converters.uuidToString(id))
  }
}

internal class UpdatePricingQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val unit: PricingUnit,
  private val amount: Long,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // Unit text goes at 1, amount as a plain Long at 2 and the item id at 3. amount is not
    // converted, so its units are whatever the caller computed.
    bindTextOrNull(1, dao.converters.pricingUnitToString(unit))
    bindLong(2, amount)
    bindTextOrNull(3, dao.converters.uuidToString(id))
  }
}

/** Writes one weight column (the statement names which) and the recomputed amount. */
internal class UpdateWeightQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val weight: Weight,
  private val amount: Long,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // weightToLong may return null, in which case the weight column is set to NULL while amount
    // still gets a number.
    bindLongOrNull(1, dao.converters.weightToLong(weight))
    bindLong(2, amount)
    bindTextOrNull(3, dao.converters.uuidToString(id))
  }
}

/**
 * All three aliases name one class; only the SQL the caller passes chooses between the gross, tare
 * and deduction columns.
 */
internal typealias UpdateGrossQuery = UpdateWeightQuery

internal typealias UpdateTareQuery = UpdateWeightQuery

internal typealias UpdateDeductionQuery = UpdateWeightQuery

internal class UpdateContaminationQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val percentage: Percentage?,
  private val amount: Long,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // percentage is nullable, and a null percentage, or a null from the converter, is stored as
    // NULL.
    bindLongOrNull(1, dao.converters.percentageToLong(percentage))
    bindLong(2, amount)
    bindTextOrNull(3, dao.converters.uuidToString(id))
  }
}

internal class UpdatePriceQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val price: Price,
  private val isManualPrice: Boolean,
  private val amount: Long,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    bindLongOrNull(1, dao.converters.priceToLong(price))
    // The flag is stored as 1 or 0, the form the item reader turns back into a Boolean with != 0.
    bindLong(2, if (isManualPrice) 1L else 0L)
    bindLong(3, amount)
    bindTextOrNull(4, dao.converters.uuidToString(id))
  }
}

internal class UpdateTicketQuery(
  private val sql: String,
  private val dao: ItemDaoImpl,
  private val ticketId: Uuid,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    bindTextOrNull(1, dao.converters.uuidToString(ticketId))
    bindTextOrNull(2, dao.converters.uuidToString(id))
  }
}

internal class UpdateNotesQuery(
  private val sql: String,
  private val notes: String,
  private val dao: ItemDaoImpl,
  private val id: Uuid,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    // notes is non-null and bound with bindText directly, so this statement cannot set the column
    // to NULL.
    bindText(1, notes)
    bindTextOrNull(2, dao.converters.uuidToString(id))
  }
}

internal class UpdateReconciliationQuery(
  private val sql: String,
  private val reconciliationId: Uuid,
  private val dao: ItemDaoImpl,
  private val items: List<ItemId>,
) {
  suspend operator fun invoke(_connection: SQLiteConnection): Unit = runWrite(_connection, sql) {
    bindTextOrNull(1, dao.converters.uuidToString(reconciliationId))
    // The reconciliation id takes position 1, so item ids start at 2. Two items go to 2 and 3, and
    // the SQL needs items.size + 1 placeholders.
    var _argIndex: Int = 2
    for (_item: ItemId in items) {
      bindTextOrNull(_argIndex, dao.converters.modelIdToString(_item))
      _argIndex++
    }
  }
}
