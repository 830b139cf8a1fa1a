/*
 * Reads an item by id together with its commodity, pictures and ticket, and returns null when no
 * row comes back. The statement is prepared from label and stepped twice. The first pass collects
 * relation keys into three insertion-ordered maps and passes them to the DAO's load methods. After
 * a reset, the second pass decodes the first row into an ItemEntity and reads its related rows
 * back from those maps. The statement is closed in a finally block whether the read returns, finds
 * nothing or throws.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.ItemRelation
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.TicketEntity
import kotlin.uuid.Uuid

/**
 * Reads one [ItemRelation]: the item with the given id together with its commodity,
 * its related list and its ticket. Returns null when no row matches.
 */
internal class ItemRelationQuery(
    private val label: String,
    private val dao: ItemDaoImpl,
    private val itemId: Uuid,
) {
    /**
     * Binds the item id as parameter 1 before stepping. Any error() thrown while decoding a
     * required column propagates to the caller once the statement has been closed.
     */
    suspend fun runWith(connection: SQLiteConnection): ItemRelation? {
        val statement = connection.prepare(label)
        try {
            val bindIndex = 1
            // When the converter returns null for the id, the parameter is bound as SQL NULL
            // instead of text.
            val itemIdText = dao.converters.modelIdToString(ItemId(itemId))
            if (itemIdText == null) {
                statement.bindNull(bindIndex)
            } else {
                statement.bindText(bindIndex, itemIdText)
            }

            statement.run {
                // Load columns from the main entity
                val idIndex = getColumnIndexOrThrow(this, "id")
                val accountIdIndex = getColumnIndexOrThrow(this, "account_id")
                val ticketIdIndex = getColumnIndexOrThrow(this, "ticket_id")
                val commodityIdIndex = getColumnIndexOrThrow(this, "commodity_id")
                val grossIndex = getColumnIndexOrThrow(this, "gross")
                val tareIndex = getColumnIndexOrThrow(this, "tare")
                val priceAmountIndex = getColumnIndexOrThrow(this, "price")
                val pricingUnitIndex = getColumnIndexOrThrow(this, "pricing_unit")
                val deductionZipWeightIndex = getColumnIndexOrThrow(this, "deduction")
                val contaminationPercentageIndex = getColumnIndexOrThrow(this, "contaminationPercentage")
                val chargesIndex = getColumnIndexOrThrow(this, "charge")
                val notesIndex = getColumnIndexOrThrow(this, "notes")
                val reconciliationIdIndex = getColumnIndexOrThrow(this, "reconciliation_id")
                val createdAtIndex = getColumnIndexOrThrow(this, "created_at")
                val createdByIndex = getColumnIndexOrThrow(this, "created_by")
                val isManualPriceIndex = getColumnIndexOrThrow(this, "is_manual_price")
                val amountIndex = getColumnIndexOrThrow(this, "amount")
                val itemTypeIndex = getColumnIndexOrThrow(this, "item_type")

                // Prepare maps to hold results from relation queries, keyed by the raw column text
                val commodityResults = LinkedHashMap<String, CommodityEntity?>()
                val pictureResults = LinkedHashMap<String, MutableList<PictureEntity>>()
                val ticketResults = LinkedHashMap<String, TicketEntity?>()

                // First pass only gathers the keys for the relation queries
                while (step()) {
                    // The first loop reads only key columns and builds no entities, so every key
                    // exists before the relation loaders run.
                    val commodityKey = if (isNull(commodityIdIndex)) null else getText(commodityIdIndex)
                    if (commodityKey != null) {
                        // Only non-NULL commodity ids become keys, so an item without a commodity
                        // adds nothing here.
                        commodityResults[commodityKey] = null
                    }
                    val itemKey = getText(idIndex)
                    // The containsKey check keeps the list that is already there when an item id
                    // repeats, instead of replacing it with a new one.
                    if (!pictureResults.containsKey(itemKey)) {
                        pictureResults[itemKey] = ArrayList()
                    }
                    ticketResults[getText(ticketIdIndex)] = null
                }
                // The first loop stepped past the last row. Without reset the next step() would
                // return false and the method would always return null.
                reset()

                // Execute Relation Queries
                dao.loadCommoditiesInto(connection, commodityResults)
                dao.loadPicturesInto(connection, pictureResults)
                dao.loadTicketsInto(connection, ticketResults)

                // An if rather than a loop means only the first row becomes the result, and any
                // further rows are ignored.
                if (step()) {
                    // Required UUID columns fail with IllegalStateException when the column is
                    // NULL or the converter returns null for its text.
                    val id = ItemId(
                        dao.converters.stringToUuid(if (isNull(idIndex)) null else getText(idIndex))
                            ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    )
                    val accountId = AccountId(
                        dao.converters.stringToUuid(if (isNull(accountIdIndex)) null else getText(accountIdIndex))
                            ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    )
                    val ticketId = TicketId(
                        dao.converters.stringToUuid(if (isNull(ticketIdIndex)) null else getText(ticketIdIndex))
                            ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    )
                    // For the optional foreign keys, SQL NULL gives a null id. Non-NULL text that
                    // the converter cannot turn into a Uuid still throws.
                    val commodityId = if (isNull(commodityIdIndex)) {
                        null
                    } else {
                        CommodityId(
                            dao.converters.stringToUuid(getText(commodityIdIndex))
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        )
                    }
                    // Each measurement column is forwarded as a Long or null, and the converter
                    // decides what a null becomes.
                    val gross = dao.converters.longToWeight(if (isNull(grossIndex)) null else getLong(grossIndex))
                    val tare = dao.converters.longToWeight(if (isNull(tareIndex)) null else getLong(tareIndex))
                    val price = dao.converters.longToPrice(if (isNull(priceAmountIndex)) null else getLong(priceAmountIndex))
                    val pricingUnit = dao.converters.stringToPricingUnit(if (isNull(pricingUnitIndex)) null else getText(pricingUnitIndex))
                    val deduction = dao.converters.longToWeight(if (isNull(deductionZipWeightIndex)) null else getLong(deductionZipWeightIndex))
                    val contaminationPercentage = dao.converters.longToPercentage(
                        if (isNull(contaminationPercentageIndex)) null else getLong(contaminationPercentageIndex)
                    )
                    val charge = dao.converters.longToMoney(if (isNull(chargesIndex)) null else getLong(chargesIndex))
                    val notes = if (isNull(notesIndex)) null else getText(notesIndex)
                    val reconciliationId = if (isNull(reconciliationIdIndex)) {
                        null
                    } else {
                        ReconciliationId(
                            dao.converters.stringToUuid(getText(reconciliationIdIndex))
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                        )
                    }
                    val createdAt = dao.converters.stringToInstant(if (isNull(createdAtIndex)) null else getText(createdAtIndex))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val createdBy = UserId(
                        dao.converters.stringToUuid(if (isNull(createdByIndex)) null else getText(createdByIndex))
                            ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    )
                    // The flag is stored as an integer, and any non-zero value counts as true. For
                    // example, 1 or -1 gives true and 0 gives false.
                    val isManualPrice = getLong(isManualPriceIndex).toInt() != 0
                    val amount = dao.converters.longToMoney(if (isNull(amountIndex)) null else getLong(amountIndex))
                    val itemType = dao.__ItemType_stringToEnum(getText(itemTypeIndex))

                    val parentEntity = ItemEntity(
                        id, accountId, ticketId, commodityId, gross, tare, price, pricingUnit, deduction,
                        contaminationPercentage, charge, notes, reconciliationId, createdAt, createdBy,
                        isManualPrice, amount, itemType,
                    )

                    // The commodity key is read again from this row so it matches the raw text
                    // used as the map key in the first pass. A NULL id, or a key still mapped to
                    // null, gives a null commodity.
                    val commodityKey = if (isNull(commodityIdIndex)) null else getText(commodityIdIndex)
                    val commodity = if (commodityKey != null) commodityResults[commodityKey] else null
                    // getValue cannot miss here, because the first pass added a list for every
                    // row's id, including this row's.
                    val pictures = pictureResults.getValue(getText(idIndex))
                    // The ticket is mandatory. If its id has no loaded ticket, the map value is
                    // null and the read fails with this error.
                    val ticket = ticketResults[getText(ticketIdIndex)]
                        ?: error("Relationship item 'ticket' was expected to be NON-NULL but is NULL in @Relation involving parent columns named 'ticket_id' and entityColumns named 'id''.")

                    return ItemRelation(item = parentEntity, commodity = commodity, pictures = pictures, ticket = ticket,)
                }
            }
            // Reached only when the second pass finds no row.
            return null
        } finally {
            // Runs on every exit path, including the early return and thrown errors, so the
            // prepared statement is always released.
            statement.close()
        }
    }
}
