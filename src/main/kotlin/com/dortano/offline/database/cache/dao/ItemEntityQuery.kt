/*
 * Reads the items of one ticket from a prepared statement into ItemEntity objects. The ticket id
 * is bound as the only parameter, and every column index is looked up by name once before
 * stepping. Each row is then converted field by field through converters: required fields throw
 * when NULL or unconvertible, and optional fields stay null. The statement is closed in finally
 * whether mapping succeeds or throws.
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
import com.dortano.offline.database.cache.model.ItemEntity
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Shared error text for every required Uuid column (item, account, ticket, created-by), and for
 * optional id columns that hold text that does not convert.
 */
private const val NULL_UUID_MESSAGE = "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."

/**
 * Loads the items of one ticket, mapping each row by column name to an
 * [ItemEntity].
 */
/* ktlint-disable function-naming */
@Suppress("LongMethod")
internal suspend fun ItemDaoImpl.queryItemEntities(
    connection: SQLiteConnection,
    sql: String,
    ticketUuid: Uuid,
): List<ItemEntity> {
    val statement = connection.prepare(sql)
    try {
        // A null conversion of the ticket id binds SQL NULL at the single parameter.
        val ticketText = converters.modelIdToString(TicketId(ticketUuid))
        if (ticketText == null) statement.bindNull(1) else statement.bindText(1, ticketText)
        // Indexes are resolved by name, so the SELECT may list columns in any order.
        // getColumnIndexOrThrow throws when a name is absent, before any row is read. Names must
        // match exactly, including contaminationPercentage, which is written in camel case unlike
        // the others.
        val idIdx = getColumnIndexOrThrow(statement, "id")
        val accountIdIdx = getColumnIndexOrThrow(statement, "account_id")
        val ticketIdIdx = getColumnIndexOrThrow(statement, "ticket_id")
        val commodityIdIdx = getColumnIndexOrThrow(statement, "commodity_id")
        val grossIdx = getColumnIndexOrThrow(statement, "gross")
        val tareIdx = getColumnIndexOrThrow(statement, "tare")
        val priceIdx = getColumnIndexOrThrow(statement, "price")
        val pricingUnitIdx = getColumnIndexOrThrow(statement, "pricing_unit")
        val deductionIdx = getColumnIndexOrThrow(statement, "deduction")
        val contamPctIdx = getColumnIndexOrThrow(statement, "contaminationPercentage")
        val chargeIdx = getColumnIndexOrThrow(statement, "charge")
        val notesIdx = getColumnIndexOrThrow(statement, "notes")
        val reconciliationIdIdx = getColumnIndexOrThrow(statement, "reconciliation_id")
        val createdAtIdx = getColumnIndexOrThrow(statement, "created_at")
        val createdByIdx = getColumnIndexOrThrow(statement, "created_by")
        val isManualPriceIdx = getColumnIndexOrThrow(statement, "is_manual_price")
        val amountIdx = getColumnIndexOrThrow(statement, "amount")
        val itemTypeIdx = getColumnIndexOrThrow(statement, "item_type")
        val results = mutableListOf<ItemEntity>()
        while (statement.step()) {
            // A required id fails in two ways, both through error(NULL_UUID_MESSAGE): the column
            // is NULL, or stringToUuid returns null for its text.
            val id = ItemId(
                converters.stringToUuid(if (statement.isNull(idIdx)) null else statement.getText(idIdx))
                    ?: error(NULL_UUID_MESSAGE),
            )
            val accountId = AccountId(
                converters.stringToUuid(if (statement.isNull(accountIdIdx)) null else statement.getText(accountIdIdx))
                    ?: error(NULL_UUID_MESSAGE),
            )
            val ticketId = TicketId(
                converters.stringToUuid(if (statement.isNull(ticketIdIdx)) null else statement.getText(ticketIdIdx))
                    ?: error(NULL_UUID_MESSAGE),
            )
            // Optional ids check for NULL first, so a NULL column gives a null commodityId. Text
            // that is present but fails to convert still throws.
            val commodityId = if (statement.isNull(commodityIdIdx)) {
                null
            } else {
                CommodityId(
                    converters.stringToUuid(statement.getText(commodityIdIdx)) ?: error(NULL_UUID_MESSAGE),
                )
            }
            // Weight, price, percentage and money columns are stored as Long and passed through
            // converters; a NULL column stays null.
            val gross: Weight? =
                converters.longToWeight(if (statement.isNull(grossIdx)) null else statement.getLong(grossIdx))
            val tare: Weight? =
                converters.longToWeight(if (statement.isNull(tareIdx)) null else statement.getLong(tareIdx))
            val price: Price? =
                converters.longToPrice(
                    if (statement.isNull(priceIdx)) null else statement.getLong(priceIdx),
                )
            // The pricing unit is stored as text and converted by stringToPricingUnit; NULL stays
            // null.
            val pricingUnitString = if (statement.isNull(pricingUnitIdx)) null else statement.getText(pricingUnitIdx)
            val pricingUnit: PricingUnit? = converters.stringToPricingUnit(pricingUnitString)
            val deduction: Weight? =
                converters.longToWeight(if (statement.isNull(deductionIdx)) null else statement.getLong(deductionIdx))
            val contaminationPercentage: Percentage? =
                converters.longToPercentage(
                    if (statement.isNull(contamPctIdx)) null else statement.getLong(contamPctIdx),
                )
            val charge: Money? =
                converters.longToMoney(if (statement.isNull(chargeIdx)) null else statement.getLong(chargeIdx))
            val notes = if (statement.isNull(notesIdx)) null else statement.getText(notesIdx)
            // Handled the same way as commodityId: a NULL column gives null, and unconvertible
            // text throws.
            val reconciliationId =
                if (statement.isNull(reconciliationIdIdx)) {
                    null
                } else {
                    ReconciliationId(
                        converters.stringToUuid(statement.getText(reconciliationIdIdx)) ?: error(NULL_UUID_MESSAGE),
                    )
                }
            // createdAt is stored as text. A NULL column or a null result from stringToInstant
            // throws with an Instant-specific message.
            val createdAt: Instant =
                converters.stringToInstant(if (statement.isNull(createdAtIdx)) null else statement.getText(createdAtIdx))
                    ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            val createdBy = UserId(
                converters.stringToUuid(if (statement.isNull(createdByIdx)) null else statement.getText(createdByIdx))
                    ?: error(NULL_UUID_MESSAGE),
            )
            // Read with no NULL check. Any nonzero value counts as true, so 1 gives true and 0
            // gives false.
            val isManualPrice = statement.getLong(isManualPriceIdx).toInt() != 0
            val amount: Money? =
                converters.longToMoney(if (statement.isNull(amountIdx)) null else statement.getLong(amountIdx))
            // The item_type text is read with no NULL check and handed to __ItemType_stringToEnum.
            val itemType: ItemType = __ItemType_stringToEnum(statement.getText(itemTypeIdx))
            results.add(
                ItemEntity(
                    id = id,
                    accountId = accountId,
                    ticketId = ticketId,
                    commodityId = commodityId,
                    gross = gross,
                    tare = tare,
                    price = price,
                    pricingUnit = pricingUnit,
                    deduction = deduction,
                    contaminationPercentage = contaminationPercentage,
                    charge = charge,
                    notes = notes,
                    reconciliationId = reconciliationId,
                    createdAt = createdAt,
                    createdBy = createdBy,
                    isManualPrice = isManualPrice,
                    amount = amount,
                    itemType = itemType,
                ),
            )
        }
        // A ticket with no matching rows yields an empty list.
        return results
    } finally {
        statement.close()
    }
}
