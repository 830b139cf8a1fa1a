/*
 * Reads every commodity row for one account and pairs each with its category as a
 * CommodityWithCategory. The statement is stepped twice: the first pass only collects category_id
 * values into a map, commodityDao.loadCategoriesFor fills that map in one call on the same
 * connection, and the second pass builds the entities and takes each category from the map.
 * commodityDao also supplies the UUID converter and the unit-of-measure parser used while reading.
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
 * Instances are suspend functions from a connection to a list, so they can be passed to any code
 * that runs such a block on a connection; each invoke prepares and closes its own statement, and
 * only the SQL text, DAO and account id are kept between calls.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:blank-line-between-when-conditions", "LocalVariableName", "LocalVariableType")
internal class CommoditiesByAccountQuery(private val query : String, private val commodityDao : CommodityDao, private val accountId : Uuid): suspend (SQLiteConnection) -> List<CommodityWithCategory> {
    override suspend fun invoke(connection: SQLiteConnection): List<CommodityWithCategory> {
        val __stmt = connection.prepare(this@CommoditiesByAccountQuery.query)
        try {
            var _argIndex = 1
            // The SQL must have one placeholder, which receives the account id in the converter's
            // string form; a null conversion is bound as SQL NULL.
            val _tmp = commodityDao.getUuidConverter().modelIdToString(AccountId(this@CommoditiesByAccountQuery.accountId))
            if (_tmp == null) {
                __stmt.bindNull(_argIndex)
            } else {
                __stmt.bindText(_argIndex,   _tmp)
            }
            // Positions are found by name, so the SELECT may list these twelve columns in any
            // order, but a missing one throws before any row is read.
            val _columnIndexOfId = getColumnIndexOrThrow(__stmt, "id")
            val _columnIndexOfAccountId = getColumnIndexOrThrow(__stmt, "account_id")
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
            // Keys are the raw category_id text, so several rows sharing a category leave one
            // entry and one category to load; values stay null until loadCategoriesFor fills them.
            val _collectionCategory = mutableMapOf<String, com.dortano.offline.database.cache.model.CategoryEntity?>()
            while (__stmt.step()) {
                val _key = __stmt.getText(_columnIndexOfCategoryId)
                _collectionCategory.put(_key, null)
            }
            // Rewinds the statement so the second loop sees the same rows again; in SQLite a reset
            // keeps bound parameters, so the account id is not bound twice.
            __stmt.reset()
            // Must sit between the two passes: the second pass only reads categories from this
            // map.
            commodityDao.loadCategoriesFor(connection,  _collectionCategory)
            val _result = mutableListOf<CommodityWithCategory>()
            while (__stmt.step()) {
                val _tmpId : CommodityId
                val _tmpId_ : String?
                if (__stmt.isNull(_columnIndexOfId)) {
                    _tmpId_ = null
                } else {
                    _tmpId_ = __stmt.getText(_columnIndexOfId)
                }
                // A NULL id, or text for which the converter returns null, aborts the whole read
                // with IllegalStateException from error(), so no partial list is returned;
                // account_id and category_id below follow the same rule.
                val _tmp_1 = commodityDao.getUuidConverter().stringToUuid(_tmpId_) ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                    _tmpId = CommodityId(_tmp_1)
                val _tmpAccountId : AccountId
                val _tmpAccountId_ : String?
                if (__stmt.isNull(_columnIndexOfAccountId)) {
                    _tmpAccountId_ = null
                } else {
                    _tmpAccountId_ = __stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_2 = commodityDao.getUuidConverter().stringToUuid(_tmpAccountId_) ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                    _tmpAccountId = AccountId(_tmp_2)
                val _tmpName : String
                _tmpName = __stmt.getText(_columnIndexOfName)
                val _tmpButtonName : String?
                if (__stmt.isNull(_columnIndexOfButtonName)) {
                    _tmpButtonName = null
                } else {
                    _tmpButtonName = __stmt.getText(_columnIndexOfButtonName)
                }
                val _tmpCategoryId : CategoryId
                val _tmpCategoryId_ : String?
                if (__stmt.isNull(_columnIndexOfCategoryId)) {
                    _tmpCategoryId_ = null
                } else {
                    _tmpCategoryId_ = __stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_3 =
                    commodityDao.getUuidConverter().stringToUuid(_tmpCategoryId_) ?: error("Expected NON-NULL '${kotlin.uuid.Uuid::class.qualifiedName}', but it was NULL.")
                    _tmpCategoryId = CategoryId(_tmp_3)
                val _tmpUnitOfMeasure : UnitOfMeasure
                val _tmp_4 : String
                _tmp_4 = __stmt.getText(_columnIndexOfUnitOfMeasure)
                _tmpUnitOfMeasure = commodityDao.parseUnitOfMeasureFor(_tmp_4)
                val _tmpIsVehicle : Boolean
                val _tmp_5: Int
                // Any non-zero integer reads as true, so stored 1 or 2 give true and 0 gives
                // false; the three flags below use the same test.
                _tmp_5 = __stmt.getLong(_columnIndexOfIsVehicle).toInt()
                _tmpIsVehicle = _tmp_5 != 0
                val _tmpTextColor : String?
                if (__stmt.isNull(_columnIndexOfTextColor)) {
                    _tmpTextColor = null
                } else {
                    _tmpTextColor = __stmt.getText(_columnIndexOfTextColor)
                }
                val _tmpBackgroundColor : String?
                if (__stmt.isNull(_columnIndexOfBackgroundColor)) {
                    _tmpBackgroundColor = null
                } else {
                    _tmpBackgroundColor = __stmt.getText(_columnIndexOfBackgroundColor)
                }
                val _tmpPurchasable : Boolean
                val _tmp_6: Int
                _tmp_6 = __stmt.getLong(_columnIndexOfPurchasable).toInt()
                _tmpPurchasable = _tmp_6 != 0
                val _tmpSellable : Boolean
                val _tmp_7: Int
                _tmp_7 = __stmt.getLong(_columnIndexOfSellable).toInt()
                _tmpSellable = _tmp_7 != 0
                val _tmpPublicPrice : Boolean
                val _tmp_8: Int
                _tmp_8 = __stmt.getLong(_columnIndexOfPublicPrice).toInt()
                _tmpPublicPrice = _tmp_8 != 0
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
                val _tmpCategory : CategoryEntity?
                val _key_2 = __stmt.getText(_columnIndexOfCategoryId)
                _tmpCategory =  _collectionCategory[_key_2]
                _result.add(CommodityWithCategory(commodity =  _tmpCommodity, category = _tmpCategory))
            }
            return _result
        } finally {
            __stmt.close()
        }
    }
}
