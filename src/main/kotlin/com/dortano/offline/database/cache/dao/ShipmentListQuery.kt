/*
 * Reads shipment rows for one account from a prepared SQL statement and pairs each row with its
 * packages, carrier and buyer. The same statement is stepped twice. The first pass gathers the raw
 * text keys into three maps. The DAO's loaders then run against those maps on the same connection.
 * The second pass rebuilds each ShipmentEntity and looks its relations up in the filled maps by
 * the same raw text.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentId
import com.dortano.offline.database.cache.model.BuyerEntity
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.uuid.Uuid

/**
 * Runs the shipment list query for one account: collects the keys of all rows, batch-loads
 * their packages, carriers and buyers, then maps each row with its relations.
 */
internal class ShipmentListQuery(
    private val sql: String,
    private val dao: ShipmentDaoImpl,
    private val accountId: Uuid,
) : suspend (SQLiteConnection) -> List<ShipmentWithRelations> {
    /**
     * The statement is owned here from prepare to close. Every step, reset and DAO load must
     * happen before the finally block closes it.
     */
    override suspend fun invoke(connection: SQLiteConnection): List<ShipmentWithRelations> {
        val stmt = connection.prepare(sql)
        try {
            // The account id becomes the statement's only parameter at index 1. If the converter
            // yields null, SQL NULL is bound instead.
            val accountIdText = dao.converters.modelIdToString(AccountId(accountId))
            if (accountIdText == null) {
                stmt.bindNull(1)
            } else {
                stmt.bindText(1, accountIdText)
            }
            // Column positions are resolved once by name and reused in both passes. A missing
            // column throws before any row is read.
            val columnIndexOfId = getColumnIndexOrThrow(stmt, "id")
            val columnIndexOfAccountId = getColumnIndexOrThrow(stmt, "account_id")
            val columnIndexOfCreatedAt = getColumnIndexOrThrow(stmt, "created_at")
            val columnIndexOfShippingDate = getColumnIndexOrThrow(stmt, "shipping_date")
            val columnIndexOfDueDate = getColumnIndexOrThrow(stmt, "due_date")
            val columnIndexOfCarrierId = getColumnIndexOrThrow(stmt, "carrier_id")
            val columnIndexOfBuyerId = getColumnIndexOrThrow(stmt, "buyer_id")
            val columnIndexOfStatus = getColumnIndexOrThrow(stmt, "status")
            val columnIndexOfSealNumber = getColumnIndexOrThrow(stmt, "seal_number")

            // All three maps are keyed by the unparsed column text, not by typed ids, so both
            // passes and the loaders must agree on that exact text.
            val items = mutableMapOf<String, MutableList<PackageWithDetails>>()
            val carriers = mutableMapOf<String, CarrierEntity?>()
            val buyers = mutableMapOf<String, BuyerEntity?>()
            // This pass only records keys and builds no entities.
            while (stmt.step()) {
                val key = stmt.getText(columnIndexOfId)
                // A shipment id that appears on several rows keeps a single shared package list.
                if (key !in items) {
                    items[key] = mutableListOf<PackageWithDetails>()
                }
                val carrierId =
                    if (stmt.isNull(columnIndexOfCarrierId)) null else stmt.getText(columnIndexOfCarrierId)
                if (carrierId != null) {
                    // A null value is a placeholder. If it is still null after loadCarriers, rows
                    // with this id get a null carrier.
                    carriers[carrierId] = null
                }
                val buyerId =
                    if (stmt.isNull(columnIndexOfBuyerId)) null else stmt.getText(columnIndexOfBuyerId)
                if (buyerId != null) {
                    buyers[buyerId] = null
                }
            }
            // Reset rewinds the statement so the second pass sees the rows again. As in SQLite,
            // the bound account id is kept.
            stmt.reset()
            // The loaders run between the passes because the second pass reads the maps they are
            // given.
            dao.loadPackages(connection, items)
            dao.loadCarriers(connection, carriers)
            dao.loadBuyers(connection, buyers)

            val result = mutableListOf<ShipmentWithRelations>()
            while (stmt.step()) {
                // The id, account id and createdAt go through requireNotNull. A SQL NULL or a
                // value the converter returns as null throws IllegalArgumentException.
                // shippingDate, dueDate and sealNumber may stay null.
                val item =
                    ShipmentEntity(
                        id =
                            ShipmentId(
                                requireNotNull(
                                    dao.converters.stringToUuid(
                                        if (stmt.isNull(columnIndexOfId)) null
                                        else stmt.getText(columnIndexOfId)
                                    )
                                ) {
                                    "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
                                }
                            ),
                        accountId =
                            AccountId(
                                requireNotNull(
                                    dao.converters.stringToUuid(
                                        if (stmt.isNull(columnIndexOfAccountId)) null
                                        else stmt.getText(columnIndexOfAccountId)
                                    )
                                ) {
                                    "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
                                }
                            ),
                        createdAt =
                            requireNotNull(
                                dao.converters.stringToInstant(
                                    if (stmt.isNull(columnIndexOfCreatedAt)) null
                                    else stmt.getText(columnIndexOfCreatedAt)
                                )
                            ) {
                                "Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
                            },
                        shippingDate =
                            dao.converters.stringToLocalDate(
                                if (stmt.isNull(columnIndexOfShippingDate)) null
                                else stmt.getText(columnIndexOfShippingDate)
                            ),
                        dueDate =
                            dao.converters.stringToLocalDate(
                                if (stmt.isNull(columnIndexOfDueDate)) null
                                else stmt.getText(columnIndexOfDueDate)
                            ),
                        carrierId =
                            run {
                                // A SQL NULL carrier id gives a null carrierId. Non-null text that
                                // stringToUuid turns into null throws instead of being dropped.
                                val text =
                                    if (stmt.isNull(columnIndexOfCarrierId)) null
                                    else stmt.getText(columnIndexOfCarrierId)
                                if (text == null) {
                                    null
                                } else {
                                    CarrierId(
                                        requireNotNull(dao.converters.stringToUuid(text)) {
                                            "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
                                        }
                                    )
                                }
                            },
                        buyerId =
                            run {
                                // Same rule as the carrier id: NULL means no buyer, and unparsable
                                // text throws.
                                val text =
                                    if (stmt.isNull(columnIndexOfBuyerId)) null
                                    else stmt.getText(columnIndexOfBuyerId)
                                if (text == null) {
                                    null
                                } else {
                                    BuyerId(
                                        requireNotNull(dao.converters.stringToUuid(text)) {
                                            "Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."
                                        }
                                    )
                                }
                            },
                        status =
                            dao.toShipmentStatus(stmt.getText(columnIndexOfStatus)),
                        sealNumber =
                            if (stmt.isNull(columnIndexOfSealNumber)) null
                            else stmt.getText(columnIndexOfSealNumber),
                    )
                // getValue throws if the id is absent. That can only happen if the second pass
                // returns an id the first pass did not see. For example, two rows with id "a" both
                // receive the one list stored under "a".
                val tmpPackageList = items.getValue(stmt.getText(columnIndexOfId))
                val carrierId =
                    if (stmt.isNull(columnIndexOfCarrierId)) null else stmt.getText(columnIndexOfCarrierId)
                val buyerId =
                    if (stmt.isNull(columnIndexOfBuyerId)) null else stmt.getText(columnIndexOfBuyerId)
                // The carrier and buyer are looked up by the raw text again, not by the parsed
                // CarrierId or BuyerId. An id absent from the map gives null.
                val tmpCarrier = if (carrierId != null) carriers[carrierId] else null
                val tmpBuyer = if (buyerId != null) buyers[buyerId] else null
                // One result is added per row, in the order the statement returns them, so
                // duplicate rows give duplicate entries sharing relation objects.
                result += ShipmentWithRelations(item, tmpPackageList, tmpCarrier, tmpBuyer)
            }
            return result
        } finally {
            // Closing in finally also runs when a requireNotNull or getValue call throws partway
            // through a pass.
            stmt.close()
        }
    }
}
