/*
 * Loads one account's commodities together with the category of each, using a prepared statement
 * over a caller-provided query. The rows are stepped through once to collect the category keys,
 * the statement is reset, dao.loadCategoriesFor receives the key map, and a second walk over the
 * same rows builds the entities. The dao supplies the uuid converter, the unit parser and the
 * category loader, so these must be usable on the given connection before runOnConnection is
 * called. The statement is closed in a finally block on every exit path.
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
 * The query text must bind the account id at parameter 1 and select the twelve commodity columns
 * read below; accountId is wrapped in AccountId before conversion.
 */
internal class CommodityListQueryAlt(
    private val sql: String,
    private val dao: CommodityDao,
    private val accountId: Uuid,
) {
    /**
     * Returns rows in the order the query yields them; each result carries the CommodityEntity
     * plus the category found for its category_id, or null when none was found.
     */
    suspend fun runOnConnection(connection: SQLiteConnection): List<CommodityWithCategory> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            // A null string from the converter is bound as SQL NULL, otherwise the id text is
            // bound as a string parameter.
            val _tmp = dao.uuidConverter.modelIdToString(AccountId(accountId))
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // Resolving indices by column name means a renamed or absent column fails here with an
            // exception instead of reading the wrong field.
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
            // This pass only reads category_id; inserting with a null value marks each key as
            // still unresolved, and a LinkedHashMap keeps first-seen order while dropping
            // duplicate ids.
            while (_stmt.step()) {
                val _tmpKey = _stmt.getText(_columnIndexOfCategoryId)
                _categoryCollection.put(_tmpKey, null)
            }
            // Without this reset the second loop would find the statement already past its last
            // row and return an empty list.
            _stmt.reset()
            // The same connection is passed on, so categories are read in the same session as the
            // commodities.
            dao.loadCategoriesFor(connection, _categoryCollection)
            val _tmpResult = ArrayList<CommodityWithCategory>()
            while (_stmt.step()) {
                val _tmpId: CommodityId
                val _tmp_1: String?
                _tmp_1 = if (_stmt.isNull(_columnIndexOfId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfId)
                }
                // The converter result must be non-null; for example a NULL id column gives a null
                // string here and the elvis branch throws IllegalStateException.
                val _tmp_2 = dao.uuidConverter.stringToUuid(_tmp_1)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpId = CommodityId(_tmp_2)
                val _tmpAccountId: AccountId
                val _tmp_3: String?
                _tmp_3 = if (_stmt.isNull(_columnIndexOfAccountId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfAccountId)
                }
                val _tmp_4 = dao.uuidConverter.stringToUuid(_tmp_3)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpAccountId = AccountId(_tmp_4)
                val _tmpName: String
                _tmpName = _stmt.getText(_columnIndexOfName)
                val _tmpButtonName: String?
                _tmpButtonName = if (_stmt.isNull(_columnIndexOfButtonName)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfButtonName)
                }
                val _tmpCategoryId: CategoryId
                val _tmp_5: String?
                _tmp_5 = if (_stmt.isNull(_columnIndexOfCategoryId)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfCategoryId)
                }
                val _tmp_6 = dao.uuidConverter.stringToUuid(_tmp_5)
                    ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                _tmpCategoryId = CategoryId(_tmp_6)
                val _tmpUnitOfMeasure: UnitOfMeasure
                val _tmp_7: String
                _tmp_7 = _stmt.getText(_columnIndexOfUnitOfMeasure)
                // The stored unit text is parsed by the dao, so an unknown value behaves however
                // parseUnitOfMeasureFor handles it.
                _tmpUnitOfMeasure = dao.parseUnitOfMeasureFor(_tmp_7)
                val _tmpIsVehicle: Boolean
                val _tmp_8: Int
                _tmp_8 = _stmt.getLong(_columnIndexOfIsVehicle).toInt()
                // Integers are read as Long and narrowed to Int before the non-zero test, giving
                // true for 1 and false for 0.
                _tmpIsVehicle = _tmp_8 != 0
                val _tmpTextColor: String?
                _tmpTextColor = if (_stmt.isNull(_columnIndexOfTextColor)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfTextColor)
                }
                val _tmpBackgroundColor: String?
                _tmpBackgroundColor = if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
                    null
                } else {
                    _stmt.getText(_columnIndexOfBackgroundColor)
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
                _tmpResult.add(
                    CommodityWithCategory(
                        commodity = CommodityEntity(
                            id = _tmpId,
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
                            publicPrice = _tmpPublicPrice,
                        ),
                        category = _categoryCollection[_stmt.getText(_columnIndexOfCategoryId)],
                    ),
                )
            }
            return _tmpResult
        } finally {
            // Closing here releases the prepared statement whether the list was built or a
            // conversion threw.
            _stmt.close()
        }
    }
}
