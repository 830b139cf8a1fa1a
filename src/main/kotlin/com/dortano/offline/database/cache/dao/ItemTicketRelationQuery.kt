/*
 * Loads one item row by id, together with its commodity, its pictures and its ticket, as an
 * ItemRelation, or returns null when the query yields no row. One prepared statement is stepped
 * twice. The first pass collects commodity, item and ticket keys into three maps, and the dao's
 * load...Into methods fill those maps. After a reset, the first row is read through dao.converters
 * into an ItemEntity, and its related rows are looked up by key. The caller supplies the SQL text,
 * which must take the item id as parameter 1 and select every column named below.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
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

/**
 * Queries the item identified by itemId using the caller's sql, and relies on dao for type
 * converters and for loading related rows.
 */
internal class ItemTicketRelationQuery(
    private val sql: String,
    private val dao: ItemDaoImpl,
    private val itemId: ItemId,
) {
    /**
     * Being an operator, this can be called as query(connection); the statement it prepares lives
     * only for this one call.
     */
    suspend operator fun invoke(connection: SQLiteConnection): ItemRelation? {
        val statement = connection.prepare(sql)
        try {
            // The id is bound as text at parameter 1; if the converter yields null, SQL NULL is
            // bound instead.
            val _tmpBound: String? = dao.converters.modelIdToString(itemId)
            if (_tmpBound == null) {
                statement.bindNull(1)
            } else {
                statement.bindText(1, _tmpBound)
            }
            // Each lookup throws if the result set lacks that exact column name, so the SQL must
            // select all 18 columns, including the camel-case contaminationPercentage.
            val idColumnIndex = getColumnIndexOrThrow(statement, "id")
            val accountIdColumnIndex = getColumnIndexOrThrow(statement, "account_id")
            val ticketIdColumnIndex = getColumnIndexOrThrow(statement, "ticket_id")
            val commodityIdColumnIndex = getColumnIndexOrThrow(statement, "commodity_id")
            val grossColumnIndex = getColumnIndexOrThrow(statement, "gross")
            val tareColumnIndex = getColumnIndexOrThrow(statement, "tare")
            val priceColumnIndex = getColumnIndexOrThrow(statement, "price")
            val pricingUnitColumnIndex = getColumnIndexOrThrow(statement, "pricing_unit")
            val deductionColumnIndex = getColumnIndexOrThrow(statement, "deduction")
            val contaminationPercentageColumnIndex = getColumnIndexOrThrow(statement, "contaminationPercentage")
            val chargeColumnIndex = getColumnIndexOrThrow(statement, "charge")
            val notesColumnIndex = getColumnIndexOrThrow(statement, "notes")
            val reconciliationIdColumnIndex = getColumnIndexOrThrow(statement, "reconciliation_id")
            val createdAtColumnIndex = getColumnIndexOrThrow(statement, "created_at")
            val createdByColumnIndex = getColumnIndexOrThrow(statement, "created_by")
            val isManualPriceColumnIndex = getColumnIndexOrThrow(statement, "is_manual_price")
            val amountColumnIndex = getColumnIndexOrThrow(statement, "amount")
            val itemTypeColumnIndex = getColumnIndexOrThrow(statement, "item_type")
            // The maps are keyed by the id text as it is stored. Values start as null placeholders
            // or empty lists, and the loaders replace them.
            val mapCommodity = mutableMapOf<String, CommodityEntity?>()
            val mapItemPicture = mutableMapOf<String, MutableList<PictureEntity>>()
            val mapTicket = mutableMapOf<String, TicketEntity?>()
            // First pass only collects relation keys; the statement is reset before the row is read.
            while (statement.step()) {
                // commodity_id may be NULL; such rows add no key, so an item without a commodity
                // asks for no commodity load.
                val key = if (statement.isNull(commodityIdColumnIndex)) null else statement.getText(commodityIdColumnIndex)
                if (key != null) {
                    mapCommodity.put(key, null)
                }
                val key_1 = statement.getText(idColumnIndex)
                // The containsKey check keeps any list already created for this id instead of
                // replacing it.
                if (!mapItemPicture.containsKey(key_1)) {
                    mapItemPicture.put(key_1, mutableListOf<PictureEntity>())
                }
                val key_2 = statement.getText(ticketIdColumnIndex)
                // ticket_id is read without a null check, and its key is always registered.
                mapTicket.put(key_2, null)
            }
            // Rewinding is needed because the first pass consumed every row; the next step starts
            // again at the first one.
            statement.reset()
            // All three loaders must run before the second pass, since it only reads values from
            // these maps.
            dao.loadCommoditiesInto(connection, mapCommodity)
            dao.loadPicturesInto(connection, mapItemPicture)
            dao.loadTicketsInto(connection, mapTicket)
            // Only the first row is turned into a result; any further rows feed the loaders but
            // are never mapped.
            val _result: ItemRelation? = if (statement.step()) {
                val _tmpKey: String? = if (statement.isNull(idColumnIndex)) null else statement.getText(idColumnIndex)
                // This is a required column: if stringToUuid returns null, error throws
                // IllegalStateException and the query fails.
                val _tmpItemId: ItemId = ItemId(dao.converters.stringToUuid(_tmpKey) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmpKey_1: String? = if (statement.isNull(accountIdColumnIndex)) null else statement.getText(accountIdColumnIndex)
                val _tmpAccountId: AccountId = AccountId(dao.converters.stringToUuid(_tmpKey_1) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmpKey_2: String? = if (statement.isNull(ticketIdColumnIndex)) null else statement.getText(ticketIdColumnIndex)
                val _tmpTicketId: TicketId = TicketId(dao.converters.stringToUuid(_tmpKey_2) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmpKey_3: String? = if (statement.isNull(commodityIdColumnIndex)) null else statement.getText(commodityIdColumnIndex)
                // The id is optional only when the column is NULL; non-null text that converts to
                // null still throws.
                val _tmpCommodityId: CommodityId? = if (_tmpKey_3 != null) {
                    CommodityId(dao.converters.stringToUuid(_tmpKey_3) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                } else {
                    null
                }
                // Numeric columns pass through as Long, or null for SQL NULL, and the converter
                // decides what null becomes.
                val _tmpValue: Long? = if (statement.isNull(grossColumnIndex)) null else statement.getLong(grossColumnIndex)
                val _tmpGross: Weight? = dao.converters.longToWeight(_tmpValue)
                val _tmpValue_1: Long? = if (statement.isNull(tareColumnIndex)) null else statement.getLong(tareColumnIndex)
                val _tmpTare: Weight? = dao.converters.longToWeight(_tmpValue_1)
                val _tmpValue_2: Long? = if (statement.isNull(priceColumnIndex)) null else statement.getLong(priceColumnIndex)
                val _tmpPrice: Price? = dao.converters.longToPrice(_tmpValue_2)
                val _tmpValue_3: String? = if (statement.isNull(pricingUnitColumnIndex)) null else statement.getText(pricingUnitColumnIndex)
                val _tmpPricingUnit: PricingUnit? = dao.converters.stringToPricingUnit(_tmpValue_3)
                val _tmpValue_4: Long? = if (statement.isNull(deductionColumnIndex)) null else statement.getLong(deductionColumnIndex)
                val _tmpDeduction: Weight? = dao.converters.longToWeight(_tmpValue_4)
                val _tmpValue_5: Long? = if (statement.isNull(contaminationPercentageColumnIndex)) null else statement.getLong(contaminationPercentageColumnIndex)
                val _tmpContaminationPercentage: Percentage? = dao.converters.longToPercentage(_tmpValue_5)
                val _tmpValue_6: Long? = if (statement.isNull(chargeColumnIndex)) null else statement.getLong(chargeColumnIndex)
                val _tmpCharge: Money? = dao.converters.longToMoney(_tmpValue_6)
                val _tmpNotes: String? = if (statement.isNull(notesColumnIndex)) null else statement.getText(notesColumnIndex)
                val _tmpKey_4: String? = if (statement.isNull(reconciliationIdColumnIndex)) null else statement.getText(reconciliationIdColumnIndex)
                val _tmpReconciliationId: ReconciliationId? = if (_tmpKey_4 != null) {
                    ReconciliationId(dao.converters.stringToUuid(_tmpKey_4) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                } else {
                    null
                }
                val _tmpKey_5: String? = if (statement.isNull(createdAtColumnIndex)) null else statement.getText(createdAtColumnIndex)
                val _tmpValue_7: Instant? = dao.converters.stringToInstant(_tmpKey_5)
                // created_at is required, so a null conversion aborts the read.
                val _tmpCreatedAt: Instant = _tmpValue_7 ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                val _tmpKey_6: String? = if (statement.isNull(createdByColumnIndex)) null else statement.getText(createdByColumnIndex)
                val _tmpCreatedBy: UserId = UserId(dao.converters.stringToUuid(_tmpKey_6) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."))
                val _tmpIsManualPrice: Boolean
                // The flag is stored as an integer: any nonzero value reads as true. For example,
                // 1 gives true and 0 gives false.
                val _tmp: Int = statement.getLong(isManualPriceColumnIndex).toInt()
                _tmpIsManualPrice = _tmp != 0
                val _tmpValue_8: Long? = if (statement.isNull(amountColumnIndex)) null else statement.getLong(amountColumnIndex)
                val _tmpAmount: Money? = dao.converters.longToMoney(_tmpValue_8)
                val _tmpValue_9: String = statement.getText(itemTypeColumnIndex)
                // item_type is read as non-null text and mapped through the dao's own enum
                // conversion.
                val _tmpItemType: ItemType = dao.__ItemType_stringToEnum(_tmpValue_9)
                val _tmpItem: ItemEntity = ItemEntity(_tmpItemId, _tmpAccountId, _tmpTicketId, _tmpCommodityId, _tmpGross, _tmpTare, _tmpPrice, _tmpPricingUnit, _tmpDeduction, _tmpContaminationPercentage, _tmpCharge, _tmpNotes, _tmpReconciliationId, _tmpCreatedAt, _tmpCreatedBy, _tmpIsManualPrice, _tmpAmount, _tmpItemType)
                // The commodity comes from the filled map. A NULL key, or a key whose value the
                // loader left null, gives a null commodity.
                val _tmpKey_7: String? = if (statement.isNull(commodityIdColumnIndex)) null else statement.getText(commodityIdColumnIndex)
                var _tmpCommodity: CommodityEntity?
                if (_tmpKey_7 == null) {
                    _tmpCommodity = null
                } else {
                    _tmpCommodity = mapCommodity.get(_tmpKey_7)
                }
                val _tmpKey_8: String = statement.getText(idColumnIndex)
                // getValue cannot miss here, because the first pass registered every item id. The
                // list is empty when the loader found no pictures.
                val _tmpPicturesCollection: MutableList<PictureEntity> = mapItemPicture.getValue(_tmpKey_8)
                val _tmpKey_9: String = statement.getText(ticketIdColumnIndex)
                val _tmpTicketCollection: TicketEntity? = mapTicket.get(_tmpKey_9)
                // The ticket is mandatory: a ticket_id with no loaded ticket throws instead of
                // producing a partial relation.
                if (_tmpTicketCollection == null) {
                    throw IllegalStateException("Relationship item 'ticket' was expected to be NON-NULL but is NULL in @Relation involving parent columns named 'ticket_id' and entityColumns named 'id''.")
                }
                ItemRelation(_tmpItem, _tmpCommodity, _tmpPicturesCollection, _tmpTicketCollection)
            } else {
                null
            }
            return _result
        } finally {
            // The finally block closes the statement on every path, including the exceptions
            // thrown above.
            statement.close()
        }
    }
}
