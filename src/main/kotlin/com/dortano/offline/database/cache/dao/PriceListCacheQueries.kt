/*
 * Implements PriceListDao over three tables: price lists, the per-commodity items within a list,
 * and the weight tiers under each item. Rows are upserted through three INSERT OR REPLACE
 * adapters. The three multi-step writes run the interface's default bodies inside
 * performInTransactionSuspending, so each commits or rolls back as a whole. Lookups hand their SQL
 * and arguments to small query classes, passing this so they can reach converters and the two
 * loaders. Each loader takes a map keyed by id text, queries all keys in one IN list and fills the
 * map in place.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListRecord
import com.dortano.core.model.price.PriceSnapshot
import com.dortano.core.model.price.PriceTierRecord
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PriceListEntity
import com.dortano.offline.database.cache.model.PriceListItemEntity
import com.dortano.offline.database.cache.model.PriceListItemSummary
import com.dortano.offline.database.cache.model.PriceTierEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [PriceListDao]; its queries run through the
 * `PriceListCacheQueries` helper classes beside it, which read [converters] and the relation loaders.
 */
public class PriceListCacheQueries(
  __db: RoomDatabase,
) : PriceListDao {
  private val __db: RoomDatabase = __db

  /**
   * One instance is shared by the adapters below and the query classes, so every conversion for
   * these tables goes through the same converter object.
   */
  internal val converters: TypeConverters = TypeConverters()

  private val __insertAdapterOfPriceListEntity: EntityInsertAdapter<PriceListEntity> = object : EntityInsertAdapter<PriceListEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `price_list` (`id`,`account_id`,`name`,`is_default`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PriceListEntity) {
      statement.bindText(1, checkNotNull(converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'PriceListId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      statement.bindText(3, entity.name)
      // is_default is stored as 1 or 0. findPriceListId tests it as a truth value, so any non-zero
      // value counts as default.
      statement.bindLong(4, if (entity.isDefault) 1L else 0L)
    }
  }

  private val __insertAdapterOfPriceListItemEntity: EntityInsertAdapter<PriceListItemEntity> = object : EntityInsertAdapter<PriceListItemEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `price_list_item` (`id`,`price_list_id`,`commodity_id`,`account_id`,`effective_date`,`pricing_unit`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PriceListItemEntity) {
      statement.bindText(1, checkNotNull(converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'PriceListItemId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(converters.modelIdToString(entity.priceListId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'PriceListId' to a NOT NULL column." })
      statement.bindText(3, checkNotNull(converters.modelIdToString(entity.commodityId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column." })
      statement.bindText(4, checkNotNull(converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      // effective_date is stored as instantToString text. findPriceSnapshot compares it through
      // datetime(..., 'subsec'), so that text has to be a form SQLite's datetime() can parse.
      statement.bindText(5, converters.instantToString(entity.effectiveDate)!!)
      statement.bindText(6, converters.pricingUnitToString(entity.pricingUnit)!!)
    }
  }

  private val __insertAdapterOfPriceTierEntity: EntityInsertAdapter<PriceTierEntity> = object : EntityInsertAdapter<PriceTierEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `price_tier` (`price_list_item_id`,`min_weight`,`max_weight`,`formula_json`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PriceTierEntity) {
      statement.bindText(1, checkNotNull(converters.modelIdToString(entity.priceListItemId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'PriceListItemId' to a NOT NULL column." })
      statement.bindLong(2, converters.weightToLong(entity.minWeight)!!)
      // A null max_weight is stored as NULL, which the snapshot query reads as a band with no
      // upper limit.
      val _tmp: Long? = converters.weightToLong(entity.maxWeight)
      if (_tmp == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmp)
      }
      statement.bindText(4, entity.formulaJson)
    }
  }

  public override suspend fun upsertPriceList(entity: PriceListEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceListEntity.insert(_connection, entity)
  }

  /**
   * The whole list goes through one adapter call inside a single transaction.
   */
  public override suspend fun upsertPriceLists(entities: List<PriceListEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceListEntity.insert(_connection, entities)
  }

  public override fun observePriceLists(customerUuid: Uuid): Flow<List<PriceListEntity>> {
    val _sql: String = "SELECT * FROM price_list WHERE account_id = ?"
    // The Flow runs its query again when price_list changes. findPriceLists runs the same SQL
    // once, read-only, through a separate query class.
    return createFlow(__db, false, arrayOf("price_list"), PriceListsByAccountQuery(_sql, this, AccountId(customerUuid)))
  }

  public override suspend fun findPriceLists(customerUuid: Uuid): List<PriceListEntity> {
    val _sql: String = "SELECT * FROM price_list WHERE account_id = ?"
    return performSuspending(__db, true, false, PriceListsByAccountAltQuery(_sql, this, AccountId(customerUuid)))
  }

  public override suspend fun findPriceListId(uuid: Uuid): PriceListId? {
    // is_default is used directly as a condition. With no ORDER BY, LIMIT 1 keeps whichever
    // default row SQLite reaches first.
    val _sql: String = "SELECT id FROM price_list WHERE account_id = ? AND is_default LIMIT 1"
    return performSuspending(__db, true, false, DefaultPriceListIdQuery(_sql, this, AccountId(uuid)))
  }

  public override suspend fun deletePriceLists(ids: List<PriceListId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM price_list WHERE id IN (")
    // The SQL holds one placeholder per id, so whatever binds it must supply ids.size values in
    // list order.
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true, BindPriceListIds(_sql, ids, this))
  }

  public override suspend fun upsertPriceListItem(entity: PriceListItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceListItemEntity.insert(_connection, entity)
  }

  public override suspend fun upsertPriceListItemWithTiers(item: PriceListItemEntity, tiers: List<PriceTierEntity>): Unit =
      performInTransactionSuspending(__db) { super.upsertPriceListItemWithTiers(item, tiers) }

  public override suspend fun upsertPriceListItems(items: List<PriceListItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceListItemEntity.insert(_connection, items)
  }

  public override suspend fun upsertPriceTiers(tiers: List<PriceTierEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPriceTierEntity.insert(_connection, tiers)
  }

  public override suspend fun deletePriceTiersFor(itemId: PriceListItemId) {
    val _sql: String = "DELETE FROM price_tier WHERE price_list_item_id = ?"
    return performSuspending(__db, false, true, BindPriceListItemId(_sql, this, itemId))
  }

  public override suspend fun replacePriceTiers(itemId: PriceListItemId, tiers: List<PriceTierEntity>): Unit =
      performInTransactionSuspending(__db) { super.replacePriceTiers(itemId, tiers) }

  public override suspend fun upsertPriceListItemsWithTiers(items: List<PriceListItemEntity>, tiersByItemId: Map<PriceListItemId, List<PriceTierEntity>>): Unit =
      performInTransactionSuspending(__db) { super.upsertPriceListItemsWithTiers(items, tiersByItemId) }

  public override suspend fun findPriceSnapshot(commodityId: Uuid, priceListId: Uuid, weight: Long, at: Instant): PriceSnapshot? {
    // Selects the one tier that applies. It takes the item for that commodity and list with the
    // latest effective_date not after at, then the band where min_weight <= weight < max_weight, a
    // NULL max meaning no upper limit. With bands [0, 500) and [500, none), a weight of 500 falls
    // in the second. 'subsec' keeps fractional seconds in the comparison. On a date tie, the
    // higher min_weight wins.
    val _sql: String = """
        |SELECT t.formula_json AS price, i.pricing_unit AS pricingUnit
        |FROM price_list_item i
        |INNER JOIN price_tier t ON t.price_list_item_id = i.id
        |WHERE i.commodity_id = ?
        |  AND i.price_list_id = ?
        |  AND datetime(i.effective_date, 'subsec') <= datetime(?, 'subsec')
        |  AND t.min_weight <= ?
        |  AND (t.max_weight IS NULL OR t.max_weight > ?)
        |ORDER BY datetime(i.effective_date, 'subsec') DESC, t.min_weight DESC
        |LIMIT 1
        """.trimMargin()
    return performSuspending(__db, true, false,
        PriceSnapshotQuery(_sql, this, CommodityId(commodityId), PriceListId(priceListId), at, Weight(weight)))
  }

  public override suspend fun findPriceTiers(accountId: AccountId): List<PriceTierRecord> {
    // Rows are ordered by min_weight across every list and commodity of the account, not grouped
    // per item.
    val _sql: String = "SELECT i.price_list_id, i.commodity_id, t.min_weight FROM price_tier t INNER JOIN price_list_item i ON i.id = t.price_list_item_id WHERE i.account_id = ? ORDER BY t.min_weight"
    return performSuspending(__db, true, false, AccountPriceTiersQuery(_sql, this, accountId))
  }

  public override suspend fun getRecords(accountId: Uuid): List<PriceListRecord> {
    // This is the same join as findPriceTiers plus formula_json, but with no ORDER BY, so rows
    // come back in no set order.
    val _sql: String = "SELECT i.price_list_id, i.commodity_id, t.min_weight, t.formula_json FROM price_tier t INNER JOIN price_list_item i ON i.id = t.price_list_item_id WHERE i.account_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, converters.modelIdToString(AccountId(accountId))!!)
        val _result: MutableList<PriceListRecord> = mutableListOf()
        // Columns are read by position in SELECT order: 0 is the list id, 1 the commodity id, 2
        // min_weight and 3 formula_json. The !! on min_weight throws if its conversion yields
        // null.
        while (_stmt.step()) {
          _result.add(
            PriceListRecord(
              PriceListId(converters.stringToUuid(_stmt.getText(0))),
              CommodityId(converters.stringToUuid(_stmt.getText(1))),
              converters.longToWeight(_stmt.getLong(2))!!,
              _stmt.getText(3),
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeItemsByQuery(categoryId: Uuid?, query: String?, priceListUuid: Uuid): Flow<List<PriceListItemSummary>> {
    // Each `? IS NULL OR ...` group drops its filter when its first placeholder is NULL, so a null
    // query or categoryId matches every commodity. LIKE receives the bound text unchanged, so any
    // % wildcards must already be in it.
    val _sql: String = """
        |SELECT i.*
        |FROM price_list_item i
        |INNER JOIN commodity c ON c.id = i.commodity_id
        |WHERE (? IS NULL OR c.name LIKE ? OR c.button_name LIKE ?)
        |  AND (? IS NULL OR c.category_id = ?)
        |  AND i.price_list_id = ?
        |ORDER BY c.name
        """.trimMargin()
    // The Flow watches price_tier as well as the two joined tables, so tier edits re-emit even
    // though this SQL reads only items and commodities. The true argument runs each read in a
    // transaction.
    return createFlow(__db, true, arrayOf("price_list_item", "commodity", "price_tier"),
        PriceListItemSummaryQuery(_sql, query, this, categoryId?.let { CategoryId(it) }, PriceListId(priceListUuid)))
  }

  /** Fills each commodity id key of [map] with its row; keys without a row stay null. */
  internal fun loadCommodities(_connection: SQLiteConnection, map: MutableMap<String, CommodityEntity?>) {
    // An empty map returns at once, so no statement is prepared with an empty IN list.
    if (map.isEmpty()) {
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM `commodity` WHERE `id` IN (")
    // One placeholder per key, bound in the map's key iteration order. Map keys are unique, so no
    // id is bound twice.
    appendPlaceholders(_stringBuilder, map.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item: String in map.keys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfButtonName: Int = getColumnIndexOrThrow(_stmt, "button_name")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "category_id")
      val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
      val _columnIndexOfIsVehicle: Int = getColumnIndexOrThrow(_stmt, "is_vehicle")
      val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "text_color")
      val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "background_color")
      val _columnIndexOfPurchasable: Int = getColumnIndexOrThrow(_stmt, "purchasable")
      val _columnIndexOfSellable: Int = getColumnIndexOrThrow(_stmt, "sellable")
      val _columnIndexOfPublicPrice: Int = getColumnIndexOrThrow(_stmt, "public_price")
      while (_stmt.step()) {
        val _key: String = _stmt.getText(_columnIndexOfId)
        // This guard ensures only requested keys are written, and a key with no matching row keeps
        // its null.
        if (!map.containsKey(_key)) {
          continue
        }
        // unit_of_measure must hold a UnitOfMeasure constant name, or valueOf throws
        // IllegalArgumentException. The four flag columns read as true for any non-zero integer.
        map[_key] = CommodityEntity(
          CommodityId(converters.stringToUuid(_key)),
          AccountId(converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          _stmt.getText(_columnIndexOfName),
          if (_stmt.isNull(_columnIndexOfButtonName)) null else _stmt.getText(_columnIndexOfButtonName),
          CategoryId(converters.stringToUuid(_stmt.getText(_columnIndexOfCategoryId))),
          UnitOfMeasure.valueOf(_stmt.getText(_columnIndexOfUnitOfMeasure)),
          _stmt.getLong(_columnIndexOfIsVehicle) != 0L,
          if (_stmt.isNull(_columnIndexOfTextColor)) null else _stmt.getText(_columnIndexOfTextColor),
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) null else _stmt.getText(_columnIndexOfBackgroundColor),
          _stmt.getLong(_columnIndexOfPurchasable) != 0L,
          _stmt.getLong(_columnIndexOfSellable) != 0L,
          _stmt.getLong(_columnIndexOfPublicPrice) != 0L,
        )
      }
    } finally {
      _stmt.close()
    }
  }

  /** Adds to each item id key of [map] the item's weight bands, lowest first. */
  internal fun loadTiers(_connection: SQLiteConnection, map: MutableMap<String, MutableList<PriceTierEntity>>) {
    // An empty map returns at once, so no statement is prepared with an empty IN list.
    if (map.isEmpty()) {
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM `price_tier` WHERE `price_list_item_id` IN (")
    appendPlaceholders(_stringBuilder, map.size)
    // ORDER BY min_weight leaves each list lowest band first, because rows are appended in the
    // order they are read. Entries already in a list stay ahead of the new ones.
    _stringBuilder.append(") ORDER BY `min_weight`")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item: String in map.keys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      val _columnIndexOfPriceListItemId: Int = getColumnIndexOrThrow(_stmt, "price_list_item_id")
      val _columnIndexOfMinWeight: Int = getColumnIndexOrThrow(_stmt, "min_weight")
      val _columnIndexOfMaxWeight: Int = getColumnIndexOrThrow(_stmt, "max_weight")
      val _columnIndexOfFormulaJson: Int = getColumnIndexOrThrow(_stmt, "formula_json")
      while (_stmt.step()) {
        // min_weight is forced non-null after conversion. A NULL max_weight stays null, which
        // keeps the open-ended top band.
        val _key: String = _stmt.getText(_columnIndexOfPriceListItemId)
        // A key missing from the map is skipped instead of creating a new list.
        val _tmpRelation: MutableList<PriceTierEntity> = map[_key] ?: continue
        _tmpRelation.add(
          PriceTierEntity(
            PriceListItemId(converters.stringToUuid(_key)),
            converters.longToWeight(_stmt.getLong(_columnIndexOfMinWeight))!!,
            if (_stmt.isNull(_columnIndexOfMaxWeight)) null else converters.longToWeight(_stmt.getLong(_columnIndexOfMaxWeight)),
            _stmt.getText(_columnIndexOfFormulaJson),
          ),
        )
      }
    } finally {
      _stmt.close()
    }
  }
}
