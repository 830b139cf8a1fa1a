/*
 * Runs a commodity list query, filtered by an optional category id and an optional search text,
 * and pairs each row with its category. runQuery binds five positional parameters and resolves the
 * column indexes by name. It then steps through the result once to gather the category_id texts
 * into a map, resets the statement, and passes the map to the dao to load the categories. A second
 * pass builds each CommodityEntity and looks up its category in that map. The dao supplies the
 * uuid converter, the unit-of-measure parser and the category loader.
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
import kotlin.uuid.Uuid

/**
 * The sql must take the category text at parameters 1 and 2 and the search text at parameters 3, 4
 * and 5, because runQuery binds exactly those five indexes in that order.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
internal class CommodityListQuery2(
    private val dao: CommodityDao,
    private val sql: String,
    private val categoryId: Uuid?,
    private val searchText: String?,
) {
    /**
     * Returns rows in the order the query yields them. An empty result gives an empty list, and
     * loadCategoriesFor is still called with an empty map.
     */
    public suspend fun runQuery(connection: SQLiteConnection): List<CommodityWithCategory> {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            val _tmp: String?
            val _tmp_1: CategoryId?
            if (categoryId != null) {
                // The raw Uuid is wrapped in CategoryId so that its text form comes from the dao's
                // converter for model ids, the same one used to read ids back.
                _tmp_1 = categoryId.let { CategoryId(uuid = it) }
            } else {
                _tmp_1 = null
            }
            // When the converter returns null, as it may for a missing category, the parameter is
            // bound as SQL NULL rather than as text.
            _tmp = dao.uuidConverter.modelIdToString(_tmp_1)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // The second parameter repeats the same conversion, so both placeholders always see
            // the same category value.
            _argIndex = 2
            val _tmp_2: String?
            val _tmp_3: CategoryId?
            if (categoryId != null) {
                _tmp_3 = categoryId.let { CategoryId(uuid = it) }
            } else {
                _tmp_3 = null
            }
            _tmp_2 = dao.uuidConverter.modelIdToString(_tmp_3)
            if (_tmp_2 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_2)
            }
            // The search text is bound unchanged to all three remaining parameters, so any pattern
            // matching or null handling has to be written in the sql itself.
            _argIndex = 3
            if (searchText == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, searchText)
            }
            _argIndex = 4
            if (searchText == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, searchText)
            }
            _argIndex = 5
            if (searchText == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, searchText)
            }
            // Indexes are resolved once before stepping; getColumnIndexOrThrow throws if the
            // select lacks any of these twelve columns.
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
            // Duplicate category keys collapse into one entry. For example, rows with categories
            // A, A and B leave the map as {A: null, B: null}.
            while (_stmt.step()) {
                val _tmpKey: String
                _tmpKey =
                    _stmt.getText(_columnIndexOfCategoryId)
                _map.put(_tmpKey, null)
            }
            // Rewinding lets the second loop read the same rows again; the parameter bindings are
            // kept across the reset.
            _stmt.reset()
            // The second loop reads categories only from this map. Any key the dao leaves as null
            // yields a CommodityWithCategory with a null category.
            dao.loadCategoriesFor(connection, _map)
            val _result: MutableList<CommodityWithCategory> = mutableListOf()
            while (_stmt.step()) {
                val _item: CommodityWithCategory
                val _tmpPopulatedCommodity: CommodityEntity
                val _tmp_4: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmp_4 = null
                } else {
                    _tmp_4 = _stmt.getText(_columnIndexOfId)
                }
                val _tmp_5: Uuid? = dao.uuidConverter.stringToUuid(_tmp_4)
                val _tmp_6: CommodityId? = _tmp_5?.let { CommodityId(uuid = it) }
                if (_tmp_6 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val _tmp_7: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmp_7 = null
                } else {
                    _tmp_7 = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_8: Uuid? = dao.uuidConverter.stringToUuid(_tmp_7)
                val _tmp_9: AccountId? = _tmp_8?.let { AccountId(uuid = it) }
                if (_tmp_9 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val _tmp_10: String
                // Name and unit_of_measure are read as text without a null check, unlike the
                // optional button and color columns.
                _tmp_10 = _stmt.getText(_columnIndexOfName)
                val _tmp_11: String?
                if (_stmt.isNull(_columnIndexOfButtonName)) {
                    _tmp_11 = null
                } else {
                    _tmp_11 = _stmt.getText(_columnIndexOfButtonName)
                }
                val _tmp_12: CategoryId
                val _tmp_13: String?
                if (_stmt.isNull(_columnIndexOfCategoryId)) {
                    _tmp_13 = null
                } else {
                    _tmp_13 = _stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_14: Uuid? = dao.uuidConverter.stringToUuid(_tmp_13)
                val _tmp_15: CategoryId? = _tmp_14?.let { CategoryId(uuid = it) }
                if (_tmp_15 == null) error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmp_12 = _tmp_15
                val _tmp_16: UnitOfMeasure
                val _tmp_17: String
                _tmp_17 = _stmt.getText(_columnIndexOfUnitOfMeasure)
                // Turning the stored text into a UnitOfMeasure is left entirely to the dao.
                _tmp_16 = dao.parseUnitOfMeasureFor(_tmp_17)
                val _tmp_18: Boolean
                val _tmp_19: Int
                // Flags are stored as integers, and any non-zero value counts as true: 0 gives
                // false, while 1 or 2 give true.
                _tmp_19 = _stmt.getLong(_columnIndexOfIsVehicle).toInt()
                _tmp_18 = _tmp_19 != 0
                val _tmp_20: String?
                if (_stmt.isNull(_columnIndexOfTextColor)) {
                    _tmp_20 = null
                } else {
                    _tmp_20 = _stmt.getText(_columnIndexOfTextColor)
                }
                val _tmp_21: String?
                if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
                    _tmp_21 = null
                } else {
                    _tmp_21 = _stmt.getText(_columnIndexOfBackgroundColor)
                }
                val _tmp_22: Boolean
                val _tmp_23: Int
                _tmp_23 = _stmt.getLong(_columnIndexOfPurchasable).toInt()
                _tmp_22 = _tmp_23 != 0
                val _tmp_24: Boolean
                val _tmp_25: Int
                _tmp_25 = _stmt.getLong(_columnIndexOfSellable).toInt()
                _tmp_24 = _tmp_25 != 0
                val _tmp_26: Boolean
                val _tmp_27: Int
                // public_price is decoded the same way as the other flags, so the entity receives
                // a Boolean for it.
                _tmp_27 = _stmt.getLong(_columnIndexOfPublicPrice).toInt()
                _tmp_26 = _tmp_27 != 0
                _tmpPopulatedCommodity = CommodityEntity(
                    id = _tmp_6,
                    accountId = _tmp_9,
                    name = _tmp_10,
                    buttonName = _tmp_11,
                    categoryId = _tmp_12,
                    unitOfMeasure = _tmp_16,
                    isVehicle = _tmp_18,
                    textColor = _tmp_20,
                    backgroundColor = _tmp_21,
                    purchasable = _tmp_22,
                    sellable = _tmp_24,
                    publicPrice = _tmp_26
                )
                val _tmpKey_1: String
                _tmpKey_1 =
                    _stmt.getText(_columnIndexOfCategoryId)
                // The lookup reuses the exact text key from the first pass, so each row finds the
                // category loaded for it.
                val _tmpRelation: CategoryEntity? = _map.get(_tmpKey_1)
                _item = CommodityWithCategory(commodity = _tmpPopulatedCommodity, category =
                    _tmpRelation)
                _result.add(_item)
            }
            return _result
        } finally {
            // Closing in finally releases the statement on every exit, including the error()
            // throws inside the loop.
            _stmt.close()
        }
    }
}
