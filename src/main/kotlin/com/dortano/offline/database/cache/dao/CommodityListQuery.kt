/*
 * Reads every commodity row for one account from a caller-supplied SQL statement and pairs each
 * row with its category. The statement is walked twice: the first pass gathers the distinct
 * category_id values into a map, the map is handed to dao.loadCategoriesFor, and the second pass
 * after reset builds a CommodityEntity per row and reads that row's category from the map. Id
 * conversion and unit parsing are delegated to members of the dao, and the prepared statement is
 * always closed when runOnConnection exits.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CategoryEntity
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityWithCategory

import kotlin.uuid.Uuid

/**
 * Holds the SQL text, the dao that supplies converters and the category loader, and the account
 * whose commodities are read; the SQL must take the account id as its first parameter and return
 * every column named below.
 */
internal class CommodityListQuery(
    private val sql: String,
    private val dao: CommodityDao,
    private val accountId: Uuid,
) {
    /**
     * Produces one CommodityWithCategory per result row, in the statement's row order; an empty
     * result still calls the category loader with an empty map and returns an empty list.
     */
    suspend fun runOnConnection(connection: SQLiteConnection): List<CommodityWithCategory> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            // The account id is converted to text by the dao's converter, and if that gives null
            // the parameter is bound as SQL NULL rather than skipped.
            val _tmp = dao.uuidConverter.modelIdToString(AccountId(accountId))
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // Column positions are looked up by name once, so the select list may be in any order,
            // but a missing column throws before any row is read.
            val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "account_id")
            val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
            val _columnIndexOfButtonName = getColumnIndexOrThrow(_stmt, "button_name")
            val _columnIndexOfCategoryId = getColumnIndexOrThrow(_stmt, "category_id")
            val _columnIndexOfUnitOfMeasure = getColumnIndexOrThrow(_stmt, "unit_of_measure")
            val _columnIndexOfIsVehicle = getColumnIndexOrThrow(_stmt, "is_vehicle")
            val _columnIndexOfTextColor = getColumnIndexOrThrow(_stmt, "text_color")
            val _columnIndexOfBackgroundColor = getColumnIndexOrThrow(_stmt, "background_color")
            val _columnIndexOfPurchasable = getColumnIndexOrThrow(_stmt, "purchasable")
            val _columnIndexOfSellable = getColumnIndexOrThrow(_stmt, "sellable")
            val _columnIndexOfPublicPrice = getColumnIndexOrThrow(_stmt, "public_price")
            // First pass collects the category keys so the related categories can be loaded together.
            val _categoryCollection = LinkedHashMap<String, CategoryEntity?>()
            while (_stmt.step()) {
                // Keys are the raw category_id text, and repeated ids collapse into one entry, so
                // ten commodities in two categories yield a map of two keys.
                _categoryCollection[_stmt.getText(_columnIndexOfCategoryId)] = null
            }
            // Rewinds the statement so the second loop starts again at the first row; bound
            // parameters stay in place across a reset.
            _stmt.reset()
            dao.loadCategoriesFor(connection, _categoryCollection)
            val _tmpResult = ArrayList<CommodityWithCategory>()
            while (_stmt.step()) {
                val _tmpId: CommodityId
                val _tmp_1: String?
                if (_stmt.isNull(_columnIndexOfId)) {
                    _tmp_1 = null
                } else {
                    _tmp_1 = _stmt.getText(_columnIndexOfId)
                }
                // A null id column, or text the converter turns into null, raises
                // IllegalStateException and aborts the whole list.
                val _tmp_2 = dao.uuidConverter.stringToUuid(_tmp_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpId = CommodityId(_tmp_2)
                val _tmpAccountId: AccountId
                val _tmp_3: String?
                if (_stmt.isNull(_columnIndexOfAccountId)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_4 = dao.uuidConverter.stringToUuid(_tmp_3) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpAccountId = AccountId(_tmp_4)
                val _tmpName: String
                _tmpName = _stmt.getText(_columnIndexOfName)
                val _tmpButtonName: String?
                if (_stmt.isNull(_columnIndexOfButtonName)) {
                    _tmpButtonName = null
                } else {
                    _tmpButtonName = _stmt.getText(_columnIndexOfButtonName)
                }
                val _tmpCategoryId: CategoryId
                val _tmp_5: String?
                if (_stmt.isNull(_columnIndexOfCategoryId)) {
                    _tmp_5 = null
                } else {
                    _tmp_5 = _stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_6 = dao.uuidConverter.stringToUuid(_tmp_5) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpCategoryId = CategoryId(_tmp_6)
                val _tmpUnitOfMeasure: UnitOfMeasure
                val _tmp_7: String
                _tmp_7 = _stmt.getText(_columnIndexOfUnitOfMeasure)
                _tmpUnitOfMeasure = dao.parseUnitOfMeasureFor(_tmp_7)
                val _tmpIsVehicle: Boolean
                val _tmp_8: Int
                _tmp_8 = _stmt.getLong(_columnIndexOfIsVehicle).toInt()
                // Any non-zero stored integer counts as true, so 1 or 2 give true and only 0 gives
                // false; the same rule applies to the three flags below.
                _tmpIsVehicle = _tmp_8 != 0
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
                val _tmp_9: Int
                _tmp_9 = _stmt.getLong(_columnIndexOfPurchasable).toInt()
                _tmpPurchasable = _tmp_9 != 0
                val _tmpSellable: Boolean
                val _tmp_10: Int
                _tmp_10 = _stmt.getLong(_columnIndexOfSellable).toInt()
                _tmpSellable = _tmp_10 != 0
                val _tmpPublicPrice: Boolean
                val _tmp_11: Int
                _tmp_11 = _stmt.getLong(_columnIndexOfPublicPrice).toInt()
                _tmpPublicPrice = _tmp_11 != 0
                val _tmpCommodity =
                    CommodityEntity(_tmpId, _tmpAccountId, _tmpName, _tmpButtonName, _tmpCategoryId,
                        _tmpUnitOfMeasure, _tmpIsVehicle, _tmpTextColor, _tmpBackgroundColor,
                        _tmpPurchasable, _tmpSellable, _tmpPublicPrice)
                val _tmpCategory: CategoryEntity?
                val _tmpKey = _stmt.getText(_columnIndexOfCategoryId)
                // Looks up the category with the same raw text used as the key in the first pass;
                // if the map still holds null for that key, the commodity is returned with a null
                // category.
                _tmpCategory = _categoryCollection[_tmpKey]
                _tmpResult.add(CommodityWithCategory(_tmpCommodity, _tmpCategory))
            }
            return _tmpResult
        } finally {
            // Runs on both normal return and exceptions, so a failed conversion never leaves the
            // statement open on the connection.
            _stmt.close()
        }
    }
}
