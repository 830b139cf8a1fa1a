/*
 * Reads commodities, optionally narrowed by a category id and a name filter, into
 * CommodityWithCategory values that carry each commodity's category. It binds five parameters, two
 * from the category id and three from the name filter, then walks the result twice: once to gather
 * the category keys, which commodityDao.loadCategoriesFor resolves in a single call, and once to
 * build each commodity and attach the category found under its key. The DAO also provides the UUID
 * converter and the unit-of-measure parser used for each row.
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
 * Holds the SQL text, the DAO and both filters; every invoke prepares a new statement on the given
 * connection and closes it before returning, so one instance can be run more than once.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:blank-line-between-when-conditions", "LocalVariableName", "LocalVariableType")
internal class CommoditiesByCategoryQuery(
    private val query : String,
    private val commodityDao : CommodityDao,
    private val categoryId: Uuid?,
    private val nameFilter: String?,
): suspend (SQLiteConnection) -> List<CommodityWithCategory> {
    override suspend
    /**
     * Returns rows in the order the SQL yields them; an empty result gives an empty list, though
     * loadCategoriesFor is still called with an empty map.
     */
    fun invoke(connection: SQLiteConnection): List<CommodityWithCategory> {
        val __stmt = connection.prepare(this@CommoditiesByCategoryQuery.query)
        try {
            var _argIndex = 1
            // A null categoryId is not wrapped, so the converter receives null; whatever it
            // returns for that, a null result binds SQL NULL.
            val _tmp = commodityDao.getUuidConverter().modelIdToString(categoryId?.let { CategoryId(it) })
            if (_tmp == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   _tmp)
            }
            // Placeholder 2 receives the same category value as placeholder 1, each bound on its
            // own, so the SQL may test that value in two places; the query must have these five
            // placeholders in this order.
            _argIndex = 2
            val _tmp_1 = commodityDao.getUuidConverter().modelIdToString(categoryId?.let { CategoryId(it) })
            if (_tmp_1 == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   _tmp_1)
            }
            // The name filter goes into placeholders 3, 4 and 5 unchanged, with no wildcards or
            // case folding added here; a null filter binds NULL to all three.
            _argIndex = 3
            if (nameFilter == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   nameFilter)
            }
            _argIndex = 4
            if (nameFilter == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   nameFilter)
            }
            _argIndex = 5
            if (nameFilter == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   nameFilter)
            }
            // Each of the twelve column names must appear in the result or the lookup throws
            // before the first row is stepped.
            val _columnIndexOfId = getColumnIndexOrThrow(__stmt, "id")
            val _columnIndexOfAccountId = getColumnIndexOrThrow(__stmt,  "account_id")
            val _columnIndexOfName = getColumnIndexOrThrow(__stmt, "name")
            val _columnIndexOfButtonName = getColumnIndexOrThrow(__stmt, "button_name")
            val _columnIndexOfCategoryId = getColumnIndexOrThrow(__stmt, "category_id")
            val _columnIndexOfUnitOfMeasure = getColumnIndexOrThrow(__stmt, "unit_of_measure")
            val _columnIndexOfIsVehicle = getColumnIndexOrThrow(__stmt, "is_vehicle")
            val _columnIndexOfTextColor = getColumnIndexOrThrow(__stmt, "text_color")
            val _columnIndexOfBackgroundColor = getColumnIndexOrThrow(__stmt, "background_color")
            val _columnIndexOfPurchasable = getColumnIndexOrThrow(__stmt, "purchasable")
            val _columnIndexOfSellable = getColumnIndexOrThrow(__stmt, "sellable")
            val _columnIndexOfPublicPrice = getColumnIndexOrThrow(__stmt, "public_price")
            // Duplicate category_id text collapses to one key, so ten rows in one category ask the
            // loader for one category.
            val _collectionCategory = mutableMapOf<String, com.dortano.offline.database.cache.model.CategoryEntity?>()
            while (__stmt.step()) {
                val _key = __stmt.getText(_columnIndexOfCategoryId)
                _collectionCategory.put(_key, null)
            }
            // Without this rewind the second loop would start at the end and return an empty list;
            // parameters bound above stay in place across the reset.
            __stmt.reset()
            // Fills the map's null values in place; entries it leaves null end up as null
            // categories in the result.
            commodityDao.loadCategoriesFor(connection, _collectionCategory)
            val _result = mutableListOf<CommodityWithCategory>()
            while (__stmt.step()) {
                val _tmpId: CommodityId
                val _tmpId_: String?
                if (__stmt.isNull(_columnIndexOfId)) {
                    _tmpId_ = null
                } else {
                    _tmpId_ = __stmt.getText(_columnIndexOfId)
                }
                // A NULL or unconvertible id throws IllegalStateException, ending the read with no
                // partial result; account_id and category_id are checked the same way.
                val _tmp_2 = commodityDao.getUuidConverter().stringToUuid(_tmpId_)
                    ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                _tmpId = CommodityId(_tmp_2)
                val _tmpAccountId: AccountId
                val _tmpAccountId_: String?
                if (__stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountId_ = null
                } else {
                    _tmpAccountId_ = __stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_3 = commodityDao.getUuidConverter().stringToUuid(_tmpAccountId_)
                    ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                _tmpAccountId = AccountId(_tmp_3)
                val _tmpName: String
                _tmpName = __stmt.getText(_columnIndexOfName)
                val _tmpButtonName: String?
                if (__stmt.isNull(_columnIndexOfButtonName)) {
                    _tmpButtonName = null
                } else {
                    _tmpButtonName = __stmt.getText(_columnIndexOfButtonName)
                }
                val _tmpCategoryId: CategoryId
                val _tmpCategoryId_: String?
                if (__stmt.isNull(_columnIndexOfCategoryId)) {
                    _tmpCategoryId_ = null
                } else {
                    _tmpCategoryId_ = __stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_4 = commodityDao.getUuidConverter().stringToUuid(_tmpCategoryId_)
                    ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                _tmpCategoryId = CategoryId(_tmp_4)
                val _tmpUnitOfMeasure: UnitOfMeasure
                val _tmp_5: String
                _tmp_5 = __stmt.getText(_columnIndexOfUnitOfMeasure)
                // The unit text is not checked here; parseUnitOfMeasureFor decides what an
                // unexpected value does.
                _tmpUnitOfMeasure =  commodityDao.parseUnitOfMeasureFor(_tmp_5)
                val _tmpIsVehicle: Boolean
                val _tmp_6: Int
                // Flags are integers in SQLite: 0 gives false and any other value, such as 1 or 5,
                // gives true.
                _tmp_6 = __stmt.getLong(_columnIndexOfIsVehicle).toInt()
                _tmpIsVehicle = _tmp_6 != 0
                val _tmpTextColor: String?
                if (__stmt.isNull(_columnIndexOfTextColor)) {
                    _tmpTextColor = null
                } else {
                    _tmpTextColor = __stmt.getText(_columnIndexOfTextColor)
                }
                val _tmpBackgroundColor: String?
                if (__stmt.isNull(_columnIndexOfBackgroundColor)) {
                    _tmpBackgroundColor = null
                } else {
                    _tmpBackgroundColor = __stmt.getText(_columnIndexOfBackgroundColor)
                }
                val _tmpPurchasable: Boolean
                val _tmp_7: Int
                _tmp_7 = __stmt.getLong(_columnIndexOfPurchasable).toInt()
                _tmpPurchasable = _tmp_7 != 0
                val _tmpSellable: Boolean
                val _tmp_8: Int
                _tmp_8 = __stmt.getLong(_columnIndexOfSellable).toInt()
                _tmpSellable = _tmp_8 != 0
                val _tmpPublicPrice: Boolean
                val _tmp_9: Int
                _tmp_9 = __stmt.getLong(_columnIndexOfPublicPrice).toInt()
                _tmpPublicPrice = _tmp_9 != 0
                val _tmpCommodity =
                    CommodityEntity(id = _tmpId,
                        accountId = _tmpAccountId,
                        name = _tmpName,
                        buttonName = _tmpButtonName,
                        categoryId = _tmpCategoryId,
                        unitOfMeasure = _tmpUnitOfMeasure,
                        isVehicle = _tmpIsVehicle,
                        textColor = _tmpTextColor,
                        backgroundColor = _tmpBackgroundColor,
                        purchasable = _tmpPurchasable,
                        sellable = _tmpSellable,
                        publicPrice = _tmpPublicPrice)
                val _tmpCategory: CategoryEntity?
                val _key_1 = __stmt.getText(_columnIndexOfCategoryId)
                // The category is taken by the row's raw category_id text, matching how the map
                // was keyed in the first pass.
                _tmpCategory =  _collectionCategory[_key_1]
                _result.add(CommodityWithCategory(commodity = _tmpCommodity, category = _tmpCategory))
            }
            return _result
        } finally {
            // Releases the statement on both the normal return and any thrown error.
            __stmt.close()
        }
    }
}
