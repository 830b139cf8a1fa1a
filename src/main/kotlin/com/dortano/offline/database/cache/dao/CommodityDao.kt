/*
 * Reads and writes rows of the SQLite commodity table through a RoomDatabase and turns each row
 * into a CommodityEntity. Where a method returns CommodityWithCategory, it also pairs each row
 * with its CategoryEntity. Most readers follow one path: bind Uuid parameters as text through the
 * shared converter, step once through the rows to gather the distinct category_id values, fill
 * those through loadCategories in one IN query, then rewind and step again to build the results.
 * Observing methods wrap this work in createFlow, one-shot methods use performSuspending, and
 * writes go through the insert-or-replace adapter or plain DELETE statements.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.room3.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CategoryEntity
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityWithCategory
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Keeps no rows between calls. Each method prepares, binds, reads and closes its own statement on
 * the connection it is handed. The only state shared across calls is the converter and the three
 * adapter objects declared further down.
 */
class CommodityDao(
    db: RoomDatabase,
) : CacheKeyDao {
    /**
     * The database that every performSuspending and createFlow call in this class runs against,
     * kept for the life of the instance.
     */
    private val database: RoomDatabase = db
    /**
     * Turns Uuid values to and from the text stored in the id, account_id and category_id columns.
     * Every read and bind in this class goes through this one instance, so the text it produces is
     * what the equality and IN lookups compare. A null from it is bound as SQL NULL on writes and
     * raises IllegalStateException on reads.
     */
    internal val uuidConverter = TypeConverters()

    /** The converter under its getter name, as some query helpers beside this DAO read it. */
    fun getUuidConverter(): TypeConverters = uuidConverter

    /**
     * Writes one entity through insertOrReplaceAdapter, so a row that conflicts on a key is
     * replaced rather than failing the statement. The flags false, true passed here are the same
     * pair deleteById and deleteByIds use; the reads pass true as the first flag.
     */
    override suspend fun insert(entity: CommodityEntity) {
        performSuspending(database, false, true) { connection ->
            insertOrReplaceAdapter.insert(connection, entity)
        }
    }

    /**
     * Hands the whole list to the adapter inside one performSuspending block, so every entity
     * follows the same insert-or-replace rule. Entries are written in list order, so when two of
     * them share a key, the later one is the row that remains. An empty list writes nothing.
     */
    override suspend fun insertAll(entities: List<CommodityEntity>) {
        performSuspending(database, false, true) { connection ->
            insertOrReplaceAdapter.insert(connection, entities)
        }
    }

    /**
     * Emits commodities filtered by an optional category and optional search text, each paired
     * with its category and sorted by name. A null categoryId or null searchText turns that filter
     * off; it does not match NULL columns.
     */
    override fun observeByCategory(
        categoryId: Uuid?,
        searchText: String?,
    ): Flow<List<CommodityWithCategory>> {
        // Each optional filter uses the form "? IS NULL OR column = ?", so one value is bound
        // twice: once to test whether the filter is off and once to compare. The search text fills
        // three slots: the null test, name LIKE and button_name LIKE. LIKE gets the text exactly
        // as passed, with no wildcards added. So "ap" matches only a name equal to "ap" (ignoring
        // ASCII case), while "ap%" also matches "Apple".
        val sql = """
            SELECT *
            FROM commodity
            WHERE (? IS NULL OR category_id = ?)
                AND (? IS NULL OR name LIKE ? OR button_name LIKE ?)
            ORDER BY name
        """

        // Both category and commodity are named for the flow because each emitted item carries
        // rows read from both tables. The lambda builds the whole list on the connection it is
        // given and closes its statement before returning.
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                // Slots 1 and 2 must hold the same value. If only slot 1 were NULL, "? IS NULL"
                // would pass the filter off, but with only slot 2 NULL the test "category_id =
                // NULL" would match no rows.
                if (categoryId == null) {
                    statement.bindNull(1)
                } else {
                    // The converter's result is checked again because it may return null. In that
                    // case the slot gets SQL NULL, which switches the category filter off just as
                    // a null categoryId does.
                    val categoryIdString = uuidConverter.uuidToString(categoryId)
                    if (categoryIdString == null) {
                        statement.bindNull(1)
                    } else {
                        statement.bindText(1, categoryIdString)
                    }
                }
                if (categoryId == null) {
                    statement.bindNull(2)
                } else {
                    val categoryIdString = uuidConverter.uuidToString(categoryId)
                    if (categoryIdString == null) {
                        statement.bindNull(2)
                    } else {
                        statement.bindText(2, categoryIdString)
                    }
                }
                // Slots 3 to 5 all take searchText. A null switches the text filter off. A
                // non-null value is tried against both name and button_name, and a row matches if
                // either does; a NULL button_name simply fails its half of the OR.
                if (searchText == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, searchText)
                }
                if (searchText == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, searchText)
                }
                if (searchText == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, searchText)
                }

                // Column positions are looked up by name because the query uses SELECT *, so each
                // index follows the table's definition rather than the query text. A missing
                // column throws here, before any row is read.
                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                // Collect the referenced category ids first, then load them in one pass
                val categories = mutableMapOf<String, CategoryEntity?>()
                // First pass over the result, reading only the category_id text of each row.
                // Because the text is a map key, commodities that share a category add one entry.
                // For rows in categories A, A, B the map ends as {A: null, B: null}.
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                // Rewinds the statement to before its first row so the second pass sees the same
                // result set. Bound parameters stay in place across a reset, so nothing is bound
                // again.
                statement.reset()
                // Fills the null values with CategoryEntity rows in place. Ids with no matching
                // category row keep null, and that null becomes the category of those commodities
                // below.
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                // Second pass, in the same ORDER BY name order as the first, building one
                // CommodityWithCategory per row.
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    // The id column must convert to a Uuid. A NULL column or a null from the
                    // converter stops the whole read with IllegalStateException, so one bad row
                    // fails the emission rather than being skipped.
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    // name is read without a NULL check. In contrast, button_name and both colour
                    // columns become Kotlin null when the column is NULL.
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    // The stored text must be one of the exact names parseUnitOfMeasure knows. Any
                    // other text throws IllegalArgumentException and ends the read.
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    // Booleans are stored as integers and any non-zero value counts as true. So 1
                    // and 2 both read as true, and only 0 reads as false.
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    // The lookup uses the raw category_id text of the current row, the same text
                    // used as the key in the first pass. It finds the entity loadCategories
                    // stored, or null.
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                // With no matching rows, both passes find nothing and loadCategories returns at
                // once on the empty map. The emitted value is then an empty list.
                result
            } finally {
                // Closing in finally releases the statement even when a parse failure or
                // IllegalStateException ends the read partway through.
                statement.close()
            }
        }
    }

    /**
     * Same reading path as observeByCategory, with one extra condition that keeps only rows whose
     * purchasable column is true.
     */
    override fun observePurchasableByCategory(
        categoryId: Uuid?,
        searchText: String?,
    ): Flow<List<CommodityWithCategory>> {
        // "WHERE commodity.purchasable" tests the stored integer directly. SQLite treats non-zero
        // as true, so rows holding 1 stay and rows holding 0 or NULL are dropped. The other five
        // placeholders are bound exactly as in observeByCategory.
        val sql = """
            SELECT *
            FROM commodity
            WHERE commodity.purchasable
                AND (? IS NULL OR category_id = ?)
                AND (? IS NULL OR name LIKE ? OR button_name LIKE ?)
            ORDER BY name
        """

        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                // The category id fills slots 1 and 2 and the search text fills slots 3 to 5, in
                // the order the placeholders appear in the SQL above. Adding a filter before these
                // means shifting every later index.
                if (categoryId == null) {
                    statement.bindNull(1)
                } else {
                    val categoryIdString = uuidConverter.uuidToString(categoryId)
                    if (categoryIdString == null) {
                        statement.bindNull(1)
                    } else {
                        statement.bindText(1, categoryIdString)
                    }
                }
                if (categoryId == null) {
                    statement.bindNull(2)
                } else {
                    val categoryIdString = uuidConverter.uuidToString(categoryId)
                    if (categoryIdString == null) {
                        statement.bindNull(2)
                    } else {
                        statement.bindText(2, categoryIdString)
                    }
                }
                if (searchText == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, searchText)
                }
                if (searchText == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, searchText)
                }
                if (searchText == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, searchText)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                // The category map starts empty on every run of the block, so no category carries
                // over from an earlier emission.
                val categories = mutableMapOf<String, CategoryEntity?>()
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                // Rewinding before loadCategories lets the second loop start again at the first
                // purchasable row. loadCategories prepares its own statement on the same
                // connection and does not touch this one.
                statement.reset()
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                // Builds the items exactly as observeByCategory does. The purchasable value read
                // here is always true, because of the WHERE clause.
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Emits every commodity of one account with its category, ordered by name. Unlike the filters
     * above, accountId cannot be null here, so there is no switch-off case.
     */
    override fun observeByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>> {
        val sql = "SELECT * FROM commodity WHERE account_id = ? ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                // There is a single placeholder. If the converter returns null, the slot is bound
                // NULL and "account_id = NULL" matches nothing, so the flow emits an empty list.
                val accountIdParam = uuidConverter.uuidToString(accountId)
                if (accountIdParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, accountIdParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                // Same two passes as observeByCategory: collect the category ids, rewind, load the
                // categories, then read again.
                val categories = mutableMapOf<String, CategoryEntity?>()
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Like observeByAccount, but keeps only rows whose purchasable value is non-zero.
     */
    override fun observePurchasableByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>> {
        // The bare "AND purchasable" is an integer truth test on the stored column, the same check
        // the filtered category query uses.
        val sql = "SELECT * FROM commodity WHERE account_id = ? AND purchasable ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                val accountIdParam = uuidConverter.uuidToString(accountId)
                if (accountIdParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, accountIdParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                val categories = mutableMapOf<String, CategoryEntity?>()
                // Only categories used by purchasable rows reach the map, so loadCategories
                // queries no more ids than the result needs.
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Sellable counterpart of observePurchasableByAccount. The two differ only in their SQL; the
     * row reading is identical.
     */
    override fun observeSellableByAccount(accountId: Uuid): Flow<List<CommodityWithCategory>> {
        // "AND sellable" keeps rows with a non-zero sellable value. The read below still decodes
        // purchasable and publicPrice from their own columns.
        val sql = "SELECT * FROM commodity WHERE account_id = ? AND sellable ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                val accountIdParam = uuidConverter.uuidToString(accountId)
                if (accountIdParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, accountIdParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                val categories = mutableMapOf<String, CategoryEntity?>()
                // As in the other readers, duplicates of one category_id collapse into a single
                // map key before the category query runs.
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Looks up one commodity by id and returns it with its category, or null when no row has that
     * id.
     */
    override suspend fun getById(id: Uuid): CommodityWithCategory? {
        val sql = "SELECT * FROM commodity WHERE id = ?"
        // Runs once through performSuspending with the flags true, true. getEntityById below
        // passes true, false, and also differs by not loading categories.
        return performSuspending(database, true, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                val idParam = uuidConverter.uuidToString(id)
                if (idParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, idParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                // The category pass runs over every matching row even though only the first is
                // returned. With unique ids this is one row and one category id.
                val categories = mutableMapOf<String, CategoryEntity?>()
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                // Only the first row, if any, becomes the result. Further rows with the same id
                // are ignored, and with no row the block returns null.
                if (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    CommodityWithCategory(commodity = commodity, category = category)
                } else {
                    null
                }
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Reads one commodity by id without its category. It skips the category map and the second
     * pass: one step gives one entity or null.
     */
    override suspend fun getEntityById(id: Uuid): CommodityEntity? {
        val sql = "SELECT * FROM commodity WHERE id = ?"
        return performSuspending(database, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                val idParam = uuidConverter.uuidToString(id)
                if (idParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, idParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                // A single step decides the result. No row gives null, and a row whose id,
                // account_id or category_id cannot be converted throws instead.
                if (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                } else {
                    null
                }
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Flow form of getById. Each emission holds the commodity with its category, or null when no
     * row has this id.
     */
    override fun observeById(id: Uuid): Flow<CommodityWithCategory?> {
        val sql = "SELECT * FROM commodity WHERE id = ?"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            val statement = connection.prepare(sql)
            try {
                val idParam = uuidConverter.uuidToString(id)
                if (idParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, idParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                val categories = mutableMapOf<String, CategoryEntity?>()
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                // A missing row is emitted as a null value; the flow itself neither ends nor
                // throws for that case.
                if (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    CommodityWithCategory(commodity = commodity, category = category)
                } else {
                    null
                }
            } finally {
                statement.close()
            }
        }
    }

    /**
     * One-shot form of observeByAccount: the same query and two-pass read, returned as a list
     * instead of a Flow.
     */
    override suspend fun getAllByAccount(accountId: Uuid): List<CommodityWithCategory> {
        val sql = "SELECT * FROM commodity WHERE account_id = ? ORDER BY name"
        // Uses performSuspending with true, true, the same flags as getById.
        return performSuspending(database, true, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                val accountIdParam = uuidConverter.uuidToString(accountId)
                if (accountIdParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, accountIdParam)
                }

                val idIndex = getColumnIndexOrThrow(statement, "id")
                val accountIdIndex = getColumnIndexOrThrow(statement, "account_id")
                val nameIndex = getColumnIndexOrThrow(statement, "name")
                val buttonNameIndex = getColumnIndexOrThrow(statement, "button_name")
                val categoryIdIndex = getColumnIndexOrThrow(statement, "category_id")
                val unitOfMeasureIndex = getColumnIndexOrThrow(statement, "unit_of_measure")
                val isVehicleIndex = getColumnIndexOrThrow(statement, "is_vehicle")
                val textColorIndex = getColumnIndexOrThrow(statement, "text_color")
                val backgroundColorIndex = getColumnIndexOrThrow(statement, "background_color")
                val purchasableIndex = getColumnIndexOrThrow(statement, "purchasable")
                val sellableIndex = getColumnIndexOrThrow(statement, "sellable")
                val publicPriceIndex = getColumnIndexOrThrow(statement, "public_price")

                val categories = mutableMapOf<String, CategoryEntity?>()
                while (statement.step()) {
                    categories[statement.getText(categoryIdIndex)] = null
                }
                statement.reset()
                loadCategories(connection, categories)

                val result = mutableListOf<CommodityWithCategory>()
                while (statement.step()) {
                    val idString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                    val idUuid = uuidConverter.stringToUuid(idString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                    val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val name = statement.getText(nameIndex)
                    val buttonName = if (statement.isNull(buttonNameIndex)) null else statement.getText(buttonNameIndex)
                    val categoryIdString = if (statement.isNull(categoryIdIndex)) null else statement.getText(categoryIdIndex)
                    val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                        ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val unitOfMeasure = parseUnitOfMeasure(statement.getText(unitOfMeasureIndex))
                    val isVehicle = statement.getLong(isVehicleIndex) != 0L
                    val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                    val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)
                    val purchasable = statement.getLong(purchasableIndex) != 0L
                    val sellable = statement.getLong(sellableIndex) != 0L
                    val publicPrice = statement.getLong(publicPriceIndex) != 0L
                    val commodity = CommodityEntity(
                        id = CommodityId(idUuid),
                        accountId = AccountId(accountIdUuid),
                        name = name,
                        buttonName = buttonName,
                        categoryId = CategoryId(categoryIdUuid),
                        unitOfMeasure = unitOfMeasure,
                        isVehicle = isVehicle,
                        textColor = textColor,
                        backgroundColor = backgroundColor,
                        purchasable = purchasable,
                        sellable = sellable,
                        publicPrice = publicPrice,
                    )
                    val category = categories[statement.getText(categoryIdIndex)]
                    result.add(CommodityWithCategory(commodity = commodity, category = category))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Emits purchasable commodities for an account, filtered by an optional LIKE pattern. The
     * reading is handed to a CommoditiesByCategoryQuery built from the SQL, this DAO, the account
     * id and the pattern.
     */
    override fun searchByName(accountId: Uuid, pattern: String?): Flow<List<CommodityWithCategory>> {
        // accountId is non-null in the signature, yet the SQL keeps the "? IS NULL OR account_id =
        // ?" form. So whatever is bound to that first slot decides whether the account filter
        // applies. The pattern reaches LIKE as given, so callers add % themselves.
        val sql = """
            SELECT *
            FROM commodity
            WHERE commodity.purchasable
                AND (? IS NULL OR account_id = ?)
                AND (? IS NULL OR name LIKE ? OR button_name LIKE ?)
            ORDER BY name
        """
        // The query object is passed as createFlow's last argument instead of a lambda. This DAO
        // goes with it, and the DAO exposes getUuidConverter, parseUnitOfMeasureFor and
        // loadCategoriesFor to such helpers.
        return createFlow(database, true, arrayOf("category", "commodity"), CommoditiesByCategoryQuery(sql, this, accountId, pattern))
    }

    /**
     * The same search as searchByName without the purchasable condition, so rows whose purchasable
     * value is 0 are included too.
     */
    override fun searchAllByName(accountId: Uuid, pattern: String?): Flow<List<CommodityWithCategory>> {
        val sql = """
            SELECT *
            FROM commodity
            WHERE (? IS NULL OR account_id = ?)
                AND (? IS NULL OR name LIKE ? OR button_name LIKE ?)
            ORDER BY name
        """
        // Here a lambda builds a new CommodityListQuery2 on each run and calls runQuery with the
        // connection. The SQL it receives has five placeholders.
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            CommodityListQuery2(this, sql, accountId, pattern).runQuery(connection)
        }
    }

    /**
     * Returns the commodities of one category once, through CommodityListQuery's runOnConnection.
     * observeTree below uses the same helper inside a Flow.
     */
    override suspend fun getChildren(categoryId: Uuid): List<CommodityWithCategory> {
        val sql = "SELECT * FROM commodity WHERE category_id = ? ORDER BY name"
        return performSuspending(database, true, true) { connection ->
            CommodityListQuery(sql, this, categoryId).runOnConnection(connection)
        }
    }

    /**
     * Flow of the commodities in one category, built with CommodityListQueryAlt rather than
     * CommodityListQuery. The SQL is the same as in getChildren.
     */
    override fun observeChildren(categoryId: Uuid): Flow<List<CommodityWithCategory>> {
        val sql = "SELECT * FROM commodity WHERE category_id = ? ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            CommodityListQueryAlt(sql, this, categoryId).runOnConnection(connection)
        }
    }

    /**
     * Same SQL as observeChildren, with a CommoditiesByAccountQuery object passed straight to
     * createFlow, the way searchByName passes its query.
     */
    override fun observeGroup(categoryId: Uuid): Flow<List<CommodityWithCategory>> {
        val sql = "SELECT * FROM commodity WHERE category_id = ? ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity"), CommoditiesByAccountQuery(sql, this, categoryId))
    }

    /**
     * Flow counterpart of getChildren: the same SQL and the same helper class, wrapped in
     * createFlow over both tables.
     */
    override fun observeTree(categoryId: Uuid): Flow<List<CommodityWithCategory>> {
        val sql = "SELECT * FROM commodity WHERE category_id = ? ORDER BY name"
        return createFlow(database, true, arrayOf("category", "commodity")) { connection ->
            CommodityListQuery(sql, this, categoryId).runOnConnection(connection)
        }
    }

    /**
     * Deletes the row with this id. When no row matches, this is not an error; the statement
     * simply affects nothing.
     */
    override suspend fun deleteById(id: Uuid) {
        val sql = "DELETE FROM commodity WHERE id = ?"
        performSuspending(database, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                val idParam = uuidConverter.uuidToString(id)
                if (idParam == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, idParam)
                }
                // One step runs the DELETE. Its return value is ignored because a DELETE yields no
                // rows.
                statement.step()
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Deletes every row whose id is in the list, using one statement with one placeholder per id.
     */
    override suspend fun deleteByIds(ids: List<CommodityId>) {
        // For three ids the SQL becomes "DELETE FROM commodity WHERE id IN (?,?,?)". An empty list
        // leaves "IN ()", which SQLite accepts as an empty set that matches no rows.
        val sql = buildString {
            append("DELETE FROM commodity WHERE id IN (")
            appendPlaceholders(this, ids.size)
            append(")")
        }
        performSuspending(database, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                // SQLite bind indexes start at 1. The index moves up once per id, whether that id
                // was bound as text or as NULL. Duplicate ids just take more slots, and a NULL
                // slot never equals any id.
                var index = 1
                for (item in ids) {
                    val itemString = uuidConverter.uuidToString(item.uuid)
                    if (itemString == null) {
                        statement.bindNull(index)
                    } else {
                        statement.bindText(index, itemString)
                    }
                    index = index + 1
                }
                statement.step()
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Builds and binds a plain INSERT for a CommodityEntity. With OR ABORT, a conflict on an
     * existing key makes the statement fail; that is its only difference from
     * insertOrReplaceAdapter below.
     */
    private val insertAdapter = object : EntityInsertAdapter<CommodityEntity>() {
        override fun createQuery(): String {
            // The column list and placeholder order must match the bind indexes 1 to 12 below.
            // Reordering one without the other writes values into the wrong columns.
            return "INSERT OR ABORT INTO `commodity` (`id`,`account_id`,`name`,`button_name`,`category_id`,`unit_of_measure`,`is_vehicle`,`text_color`,`background_color`,`purchasable`,`sellable`,`public_price`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
        }

        override fun bind(
            statement: SQLiteStatement,
            entity: CommodityEntity,
        ) {
            val idValue = entity.id
            // Each of the three id wrappers is checked before binding. A null uuid throws
            // IllegalStateException with this message, so the insert for that entity never runs.
            val idUuid = checkNotNull(idValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column."
            }
            val idString = uuidConverter.uuidToString(idUuid)
            if (idString == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, idString)
            }

            val accountIdValue = entity.accountId
            val accountIdUuid = checkNotNull(accountIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
            }
            val accountIdString = uuidConverter.uuidToString(accountIdUuid)
            if (accountIdString == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, accountIdString)
            }

            // name is bound as text with no null branch, matching the non-null read in the query
            // methods.
            statement.bindText(3, entity.name)

            val buttonName = entity.buttonName
            if (buttonName == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, buttonName)
            }

            val categoryIdValue = entity.categoryId
            val categoryIdUuid = checkNotNull(categoryIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CategoryId' to a NOT NULL column."
            }
            val categoryIdString = uuidConverter.uuidToString(categoryIdUuid)
            if (categoryIdString == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, categoryIdString)
            }

            // The enum is stored as text through formatUnitOfMeasure, which writes the same names
            // parseUnitOfMeasure reads back.
            val unitOfMeasureString = formatUnitOfMeasure(entity.unitOfMeasure)
            statement.bindText(6, unitOfMeasureString)

            // Booleans are written as 1 or 0, the values the non-zero reads and the purchasable
            // and sellable filters expect.
            statement.bindLong(7, if (entity.isVehicle) 1L else 0L)

            val textColor = entity.textColor
            if (textColor == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, textColor)
            }

            val backgroundColor = entity.backgroundColor
            if (backgroundColor == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, backgroundColor)
            }

            statement.bindLong(10, if (entity.purchasable) 1L else 0L)
            statement.bindLong(11, if (entity.sellable) 1L else 0L)
            statement.bindLong(12, if (entity.publicPrice) 1L else 0L)
        }
    }

    /**
     * The adapter that insert and insertAll use. It has the same twelve columns and bindings as
     * insertAdapter, but with OR REPLACE a conflicting row is deleted and the new one is written
     * in its place.
     */
    private val insertOrReplaceAdapter = object : EntityInsertAdapter<CommodityEntity>() {
        override fun createQuery(): String {
            return "INSERT OR REPLACE INTO `commodity` (`id`,`account_id`,`name`,`button_name`,`category_id`,`unit_of_measure`,`is_vehicle`,`text_color`,`background_color`,`purchasable`,`sellable`,`public_price`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
        }

        override fun bind(
            statement: SQLiteStatement,
            entity: CommodityEntity,
        ) {
            // Binding here matches insertAdapter index for index. A change to one column's binding
            // must be repeated in all three adapters.
            val idValue = entity.id
            val idUuid = checkNotNull(idValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column."
            }
            val idString = uuidConverter.uuidToString(idUuid)
            if (idString == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, idString)
            }

            val accountIdValue = entity.accountId
            val accountIdUuid = checkNotNull(accountIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
            }
            val accountIdString = uuidConverter.uuidToString(accountIdUuid)
            if (accountIdString == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, accountIdString)
            }

            statement.bindText(3, entity.name)

            val buttonName = entity.buttonName
            if (buttonName == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, buttonName)
            }

            val categoryIdValue = entity.categoryId
            val categoryIdUuid = checkNotNull(categoryIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CategoryId' to a NOT NULL column."
            }
            val categoryIdString = uuidConverter.uuidToString(categoryIdUuid)
            if (categoryIdString == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, categoryIdString)
            }

            val unitOfMeasureString = formatUnitOfMeasure(entity.unitOfMeasure)
            statement.bindText(6, unitOfMeasureString)

            statement.bindLong(7, if (entity.isVehicle) 1L else 0L)

            val textColor = entity.textColor
            if (textColor == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, textColor)
            }

            val backgroundColor = entity.backgroundColor
            if (backgroundColor == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, backgroundColor)
            }

            statement.bindLong(10, if (entity.purchasable) 1L else 0L)
            statement.bindLong(11, if (entity.sellable) 1L else 0L)
            statement.bindLong(12, if (entity.publicPrice) 1L else 0L)
        }
    }

    /**
     * Builds an UPDATE that rewrites all twelve columns of the row found by id. OR ABORT makes a
     * constraint conflict fail the statement, and an entity whose id has no row updates nothing.
     */
    private val updateAdapter = object : EntityDeleteOrUpdateAdapter<CommodityEntity>() {
        override fun createQuery(): String {
            // There are thirteen placeholders: twelve for the SET values and a final one for WHERE
            // id, so the id is bound twice.
            return "UPDATE OR ABORT `commodity` SET `id` = ?,`account_id` = ?,`name` = ?,`button_name` = ?,`category_id` = ?,`unit_of_measure` = ?,`is_vehicle` = ?,`text_color` = ?,`background_color` = ?,`purchasable` = ?,`sellable` = ?,`public_price` = ? WHERE `id` = ?"
        }

        override fun bind(
            statement: SQLiteStatement,
            entity: CommodityEntity,
        ) {
            val idValue = entity.id
            val idUuid = checkNotNull(idValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column."
            }
            val idString = uuidConverter.uuidToString(idUuid)
            if (idString == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, idString)
            }

            val accountIdValue = entity.accountId
            val accountIdUuid = checkNotNull(accountIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
            }
            val accountIdString = uuidConverter.uuidToString(accountIdUuid)
            if (accountIdString == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, accountIdString)
            }

            statement.bindText(3, entity.name)

            val buttonName = entity.buttonName
            if (buttonName == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, buttonName)
            }

            val categoryIdValue = entity.categoryId
            val categoryIdUuid = checkNotNull(categoryIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CategoryId' to a NOT NULL column."
            }
            val categoryIdString = uuidConverter.uuidToString(categoryIdUuid)
            if (categoryIdString == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, categoryIdString)
            }

            val unitOfMeasureString = formatUnitOfMeasure(entity.unitOfMeasure)
            statement.bindText(6, unitOfMeasureString)

            statement.bindLong(7, if (entity.isVehicle) 1L else 0L)

            val textColor = entity.textColor
            if (textColor == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, textColor)
            }

            val backgroundColor = entity.backgroundColor
            if (backgroundColor == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, backgroundColor)
            }

            statement.bindLong(10, if (entity.purchasable) 1L else 0L)
            statement.bindLong(11, if (entity.sellable) 1L else 0L)
            statement.bindLong(12, if (entity.publicPrice) 1L else 0L)

            // The WHERE slot takes the same entity.id as slot 1. The row is matched by its own id
            // and SET id leaves that id unchanged, so this adapter cannot move a row to a new id.
            val whereIdValue = entity.id
            val whereIdUuid = checkNotNull(whereIdValue.uuid) {
                "Cannot bind NULLABLE value 'uuid' of inline class 'CommodityId' to a NOT NULL column."
            }
            val whereIdString = uuidConverter.uuidToString(whereIdUuid)
            if (whereIdString == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, whereIdString)
            }
        }
    }

    /**
     * Maps each enum constant to its stored text. The when has no else, so adding a constant to
     * UnitOfMeasure stops this from compiling until a branch is added. The matching case must also
     * go into parseUnitOfMeasure, or rows written with the new constant throw when read.
     */
    private fun formatUnitOfMeasure(unitOfMeasure: UnitOfMeasure): String {
        return when (unitOfMeasure) {
            UnitOfMeasure.POUND -> "POUND"
            UnitOfMeasure.KILOGRAM -> "KILOGRAM"
            UnitOfMeasure.COUNT -> "COUNT"
        }
    }

    /** [parseUnitOfMeasure] and [loadCategories] for the query helpers beside this DAO. */
    internal fun parseUnitOfMeasureFor(value: String): UnitOfMeasure = parseUnitOfMeasure(value)

    /**
     * Passes the caller's map straight through, so the helper sees it filled in place, just as the
     * methods here do.
     */
    internal suspend fun loadCategoriesFor(connection: SQLiteConnection, map: MutableMap<String, CategoryEntity?>) =
        loadCategories(connection, map)

    /**
     * Matches the stored text exactly and case-sensitively: "KILOGRAM" gives KILOGRAM, but
     * "kilogram" throws IllegalArgumentException and ends the query reading that row.
     */
    private fun parseUnitOfMeasure(value: String): UnitOfMeasure {
        return when (value) {
            "POUND" -> UnitOfMeasure.POUND
            "KILOGRAM" -> UnitOfMeasure.KILOGRAM
            "COUNT" -> UnitOfMeasure.COUNT
            else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: $value")
        }
    }

    /**
     * Fills the map's values in place with the categories whose ids are its keys, so the map is
     * both the request and the result. Keys that match no category row keep their null value.
     */
    private suspend fun loadCategories(
        connection: SQLiteConnection,
        dropped: MutableMap<String, CategoryEntity?>,
    ) {
        val keys = dropped.keys
        // An empty map means the caller's query returned no rows, so no category statement is
        // prepared at all.
        if (keys.isEmpty()) {
            return
        }
        // Split large key sets into chunks that fit SQLite's bind parameter limit
        if (dropped.size > 999) {
            // recursiveFetchMap hands this method smaller sub-maps, each of which re-enters here.
            // A chunk has to be at most 999 keys to pass the size check and reach the query below.
            recursiveFetchMap(dropped, false) { chunk ->
                loadCategories(connection, chunk)
            }
            return
        }

        // Lists the five columns in a fixed order, which is what lets the fixed indexes 0 to 4
        // below be used instead of name lookups. For keys A and B, the SQL ends with "WHERE `id`
        // IN (?,?)".
        val sql = buildString {
            append("SELECT `id`, `account_id`, `name`, `text_color`, `background_color` FROM `category`")
            append(" WHERE `id` IN (")
            appendPlaceholders(this, keys.size)
            append(")")
        }
        // The statement is prepared on the caller's connection, so it reads the same database
        // state as the commodity query that supplied the keys.
        val statement = connection.prepare(sql)
        var index = 1
        // Keys are bound as the raw text read from commodity.category_id, so matching is plain
        // equality against category.id.
        for (key in keys) {
            statement.bindText(index, key)
            index = index + 1
        }
        try {
            // The result's id column is looked up by name. Because it is listed first, this yields
            // 0. If it were missing, the method returns with every value still null; the return
            // sits inside the try, so the statement is still closed.
            val columnIndex = getColumnIndex(statement, "id")
            if (columnIndex == -1) {
                return
            }
            // These positions follow the SELECT list above, so adding or moving a column in that
            // string means updating them.
            val idIndex = 0
            val accountIdIndex = 1
            val nameIndex = 2
            val textColorIndex = 3
            val backgroundColorIndex = 4
            while (statement.step()) {
                // The key is re-read from the id column. A row whose id is not a key in the map is
                // skipped, so only requested categories are stored.
                val key = statement.getText(columnIndex)
                if (!dropped.containsKey(key)) {
                    continue
                }
                // Like the commodity readers, a category row with a NULL id or account_id, or one
                // the converter rejects, throws IllegalStateException and fails the caller's whole
                // query.
                val categoryIdString = if (statement.isNull(idIndex)) null else statement.getText(idIndex)
                val categoryIdUuid = uuidConverter.stringToUuid(categoryIdString)
                    ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val categoryId = CategoryId(categoryIdUuid)

                val accountIdString = if (statement.isNull(accountIdIndex)) null else statement.getText(accountIdIndex)
                val accountIdUuid = uuidConverter.stringToUuid(accountIdString)
                    ?: throw IllegalStateException("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                val accountId = AccountId(accountIdUuid)

                val name = statement.getText(nameIndex)
                val textColor = if (statement.isNull(textColorIndex)) null else statement.getText(textColorIndex)
                val backgroundColor = if (statement.isNull(backgroundColorIndex)) null else statement.getText(backgroundColorIndex)

                val entity = CategoryEntity(
                    id = categoryId,
                    accountId = accountId,
                    name = name,
                    textColor = textColor,
                    backgroundColor = backgroundColor,
                )
                // Replaces the null stored under this key. The calling query later finds the
                // category here by the commodity's category_id text.
                dropped[key] = entity
            }
        } finally {
            statement.close()
        }
    }

    companion object {
        /**
         * Both functions return an empty list of classes on every call.
         */
        fun getDependents(): List<KClass<*>> = emptyList()

        fun getDependencies(): List<KClass<*>> = emptyList()
    }
}
