/*
 * Runs one SQL query bound to a carrier id and turns its rows into shipments, each with its
 * packages, carrier and buyer attached. The statement is read twice. The first pass gathers the
 * distinct shipment, carrier and buyer keys into maps, and the dao's load methods fill those maps
 * from the same connection. After a reset, the second pass builds each ShipmentEntity and looks up
 * its relations by the same text keys. The dao's converters handle every change between column
 * text and ids, instants or dates.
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
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.uuid.Uuid

/**
 * Loads the shipments of one carrier together with their packages, carrier and buyer.
 */
private class ShipmentRelationsQuery(
    private val sql: String,
    private val dao: ShipmentDaoImpl,
    private val carrierId: Uuid,
) {
    /**
     * The statement is closed by use when the block ends, also when a conversion error is thrown,
     * and the returned list keeps the order in which the query yields rows.
     */
    suspend operator fun invoke(connection: SQLiteConnection): List<ShipmentWithRelations> {
        return connection.prepare(sql).use { statement ->
            val index = 1
            // When the converter gives null, the single parameter is bound as SQL NULL instead of
            // text.
            val carrierIdText = dao.converters.modelIdToString(CarrierId(carrierId))
            if (carrierIdText == null) {
                statement.bindNull(index)
            } else {
                statement.bindText(index, carrierIdText)
            }

            // Each column position is resolved by name once, and the lookup throws if the result
            // set has no column of that name.
            val _stmtIdx = getColumnIndexOrThrow(statement, "id")
            val _stmtIdx_1 = getColumnIndexOrThrow(statement, "account_id")
            val _stmtIdx_2 = getColumnIndexOrThrow(statement, "created_at")
            val _stmtIdx_3 = getColumnIndexOrThrow(statement, "shipping_date")
            val _stmtIdx_4 = getColumnIndexOrThrow(statement, "due_date")
            val _stmtIdx_5 = getColumnIndexOrThrow(statement, "carrier_id")
            val _stmtIdx_6 = getColumnIndexOrThrow(statement, "buyer_id")
            val _stmtIdx_7 = getColumnIndexOrThrow(statement, "status")
            val _stmtIdx_8 = getColumnIndexOrThrow(statement, "seal_number")

            // The NULL check runs before getText, so a NULL column reads as Kotlin null rather
            // than going to getText.
            fun readText(index: Int): String? {
                return if (statement.isNull(index)) null else statement.getText(index)
            }

            // A NULL column gives null; a non-NULL value that does not convert is an error.
            fun readNullable(index: Int): Uuid? {
                return if (statement.isNull(index)) {
                    null
                } else {
                    dao.converters.stringToUuid(readText(index))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                }
            }

            // Pass 1: collect the distinct keys of each relation.
            val packageKeys = mutableMapOf<String, MutableList<PackageWithDetails>>()
            // Carrier and buyer keys start with a null placeholder value. Pass 2 reads these maps
            // with the raw column text, so the keys must stay the unconverted strings.
            val carrierKeys = mutableMapOf<String, CarrierEntity?>()
            val buyerKeys = mutableMapOf<String, BuyerEntity?>()
            while (statement.step()) {
                val key = statement.getText(_stmtIdx)
                // The check means a shipment id seen on several rows keeps its first list, and
                // every id gets an entry for getValue in pass 2.
                if (key !in packageKeys) {
                    packageKeys[key] = mutableListOf()
                }
                readText(_stmtIdx_5)?.let { carrierKeys[it] = null }
                readText(_stmtIdx_6)?.let { buyerKeys[it] = null }
            }
            // Reset rewinds the statement so the second loop steps over the same rows again. In
            // SQLite a reset keeps the bound carrier parameter.
            statement.reset()

            // Fill the collected maps with the related rows.
            dao.loadPackages(connection, packageKeys)
            dao.loadCarriers(connection, carrierKeys)
            dao.loadBuyers(connection, buyerKeys)

            // Pass 2: build the entities and attach the loaded relations.
            buildList {
                while (statement.step()) {
                    // The id, account id and creation time must convert or the read fails, while
                    // both dates, the relation ids and the seal number may be null.
                    val _tmp = ShipmentEntity(
                        id = ShipmentId(
                            dao.converters.stringToUuid(readText(_stmtIdx))
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."),
                        ),
                        accountId = AccountId(
                            dao.converters.stringToUuid(readText(_stmtIdx_1))
                                ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL."),
                        ),
                        createdAt = dao.converters.stringToInstant(readText(_stmtIdx_2))
                            ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL."),
                        shippingDate = dao.converters.stringToLocalDate(readText(_stmtIdx_3)),
                        dueDate = dao.converters.stringToLocalDate(readText(_stmtIdx_4)),
                        carrierId = readNullable(_stmtIdx_5)?.let(::CarrierId),
                        buyerId = readNullable(_stmtIdx_6)?.let(::BuyerId),
                        status = dao.toShipmentStatus(statement.getText(_stmtIdx_7)),
                        sealNumber = readText(_stmtIdx_8),
                    )
                    // A row whose carrier or buyer column is NULL gets a null relation without
                    // touching the maps.
                    add(
                        ShipmentWithRelations(
                            shipment = _tmp,
                            packages = packageKeys.getValue(statement.getText(_stmtIdx)),
                            carrier = readText(_stmtIdx_5)?.let { key -> carrierKeys[key] },
                            buyer = readText(_stmtIdx_6)?.let { key -> buyerKeys[key] },
                        ),
                    )
                }
            }
        }
    }
}
