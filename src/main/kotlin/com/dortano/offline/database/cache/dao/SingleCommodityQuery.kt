/*
 * Loads one commodity by its id together with its category. runQuery binds the id, resolves the
 * column indexes by name, and steps through every result row to collect the category_id texts into
 * a map. It then resets the statement and has the dao load the categories into that map. Finally
 * it builds the entity from the first row only. An empty result throws rather than returning null.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CategoryEntity
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityWithCategory
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The sql must take the commodity id as its only parameter, at index 1, and select all twelve
 * commodity columns read below.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
@OptIn(ExperimentalUuidApi::class)
internal class SingleCommodityQuery(
    private val dao: CommodityDao,
    private val sql: String,
    private val id: CommodityId,
) {
    /**
     * Returns a non-null pair for the first matching row. Any row after the first is read in the
     * key pass but never turned into an entity.
     */
    public suspend fun runQuery(connection: SQLiteConnection): CommodityWithCategory {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            val _argIndex: Int = 1
            // The id is converted through the dao's converter; if that yields null, the parameter
            // is bound as SQL NULL.
            val _tmp: String? = dao.uuidConverter.modelIdToString(id)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // Resolving the indexes before any step means a select missing one of these columns
            // fails before any row is read.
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
            // First pass collects the category keys so the related categories can be loaded at once
            val _map: MutableMap<String, CategoryEntity?> = mutableMapOf<String, CategoryEntity?>()
            // This pass visits every row, so with several matches the categories for all of them
            // are loaded even though only the first is returned.
            while (_stmt.step()) {
                val _tmpKey: String
                _tmpKey =
                    _stmt.getText(_columnIndexOfCategoryId)
                _map.put(_tmpKey, null)
            }
            // Reset returns the statement to its first row while keeping the bound id, so the step
            // below starts over.
            _stmt.reset()
            // The category attached below comes only from this map. A key the dao does not fill
            // produces a null category.
            dao.loadCategoriesFor(connection, _map)
            // A single step reads just the first row; without any row the else branch throws
            // instead of returning.
            if (_stmt.step()) {
                val _tmp_1: CommodityEntity
                val _tmp_2: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmp_2 = null
                } else {
                    _tmp_2 = _stmt.getText(_columnIndexOfId)
                }
                val _tmp_3: Uuid? = dao.uuidConverter.stringToUuid(_tmp_2)
                val _tmp_4: CommodityId? = _tmp_3?.let { CommodityId(uuid = it) }
                // A null id column, or text that stringToUuid maps to null, throws
                // IllegalStateException here.
                if (_tmp_4 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val _tmp_5: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmp_5 = null
                } else {
                    _tmp_5 = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_6: Uuid? = dao.uuidConverter.stringToUuid(_tmp_5)
                val _tmp_7: AccountId? = _tmp_6?.let { AccountId(uuid = it) }
                if (_tmp_7 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val _tmp_8: String
                // Name is read as text with no null check, while button_name and the two colors
                // stay nullable.
                _tmp_8 = _stmt.getText(_columnIndexOfName)
                val _tmp_9: String?
                if (_stmt.isNull(_columnIndexOfButtonName)) {
                    _tmp_9 = null
                } else {
                    _tmp_9 = _stmt.getText(_columnIndexOfButtonName)
                }
                val _tmp_10: CategoryId
                val _tmp_11: String?
                if (_stmt.isNull(_columnIndexOfCategoryId)) {
                    _tmp_11 = null
                } else {
                    _tmp_11 = _stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_12: Uuid? = dao.uuidConverter.stringToUuid(_tmp_11)
                val _tmp_13: CategoryId? = _tmp_12?.let { CategoryId(uuid = it) }
                // The category id must convert to a non-null CategoryId, or the call throws like
                // the id and account_id checks.
                if (_tmp_13 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmp_10 = _tmp_13
                val _tmp_14: UnitOfMeasure
                val _tmp_15: String
                _tmp_15 = _stmt.getText(_columnIndexOfUnitOfMeasure)
                // The dao turns the stored unit text into a UnitOfMeasure.
                _tmp_14 = dao.parseUnitOfMeasureFor(_tmp_15)
                val _tmp_16: Boolean
                val _tmp_17: Int
                // Integer flags decode as true for any non-zero value: 0 gives false, and 1 gives
                // true.
                _tmp_17 = _stmt.getLong(_columnIndexOfIsVehicle).toInt()
                _tmp_16 = _tmp_17 != 0
                val _tmp_18: String?
                if (_stmt.isNull(_columnIndexOfTextColor)) {
                    _tmp_18 = null
                } else {
                    _tmp_18 = _stmt.getText(_columnIndexOfTextColor)
                }
                val _tmp_19: String?
                if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
                    _tmp_19 = null
                } else {
                    _tmp_19 = _stmt.getText(_columnIndexOfBackgroundColor)
                }
                val _tmp_20: Boolean
                val _tmp_21: Int
                _tmp_21 = _stmt.getLong(_columnIndexOfPurchasable).toInt()
                _tmp_20 = _tmp_21 != 0
                val _tmp_22: Boolean
                val _tmp_23: Int
                _tmp_23 = _stmt.getLong(_columnIndexOfSellable).toInt()
                _tmp_22 = _tmp_23 != 0
                val _tmp_24: Boolean
                val _tmp_25: Int
                // public_price follows the same integer-to-Boolean rule as the other three flags.
                _tmp_25 = _stmt.getLong(_columnIndexOfPublicPrice).toInt()
                _tmp_24 = _tmp_25 != 0
                _tmp_1 = CommodityEntity(
                    id = _tmp_4,
                    accountId = _tmp_7,
                    name = _tmp_8,
                    buttonName = _tmp_9,
                    categoryId = _tmp_10,
                    unitOfMeasure = _tmp_14,
                    isVehicle = _tmp_16,
                    textColor = _tmp_18,
                    backgroundColor = _tmp_19,
                    purchasable = _tmp_20,
                    sellable = _tmp_22,
                    publicPrice = _tmp_24
                )
                val _tmpKey_1: String
                _tmpKey_1 =
                    _stmt.getText(_columnIndexOfCategoryId)
                // The same category_id text used as the map key in the first pass finds the loaded
                // category for this row.
                val _tmpRelation: CategoryEntity? = _map.get(_tmpKey_1)
                return CommodityWithCategory(commodity = _tmp_1, category = _tmpRelation)
            } else {
                // An empty result is treated as a failure and raises IllegalStateException with
                // this message.
                error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.dortano.offline.database.cache.model.PopulatedCommodity'.")
            }
        } finally {
            // The statement is closed on every exit, whether by return or by a thrown error.
            _stmt.close()
        }
    }
}
