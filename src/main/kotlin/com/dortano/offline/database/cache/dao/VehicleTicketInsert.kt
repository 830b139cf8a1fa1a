/*
 * Executes sql once on a caller-supplied connection. It binds a nullable vehicle id, an instant
 * and a ticket id as text from the DAO's converters at positions 1, 2 and 3, so sql's placeholders
 * must follow that order.
 */
package com.dortano.offline.database.cache.dao

import androidx.sqlite.SQLiteConnection

import com.dortano.core.model.TicketId
import com.dortano.core.model.VehicleId

import kotlin.time.Instant
import kotlin.uuid.Uuid

/** Binds the vehicle id, date and ticket id to [sql] and executes it once. */
@Suppress("ktlint", "detekt", "ConstPropertyName")
internal class VehicleTicketInsert(
    private val sql: String,
    private val dao: TicketDao_Impl,
    private val vehicleId: Uuid?,
    private val date: Instant,
    private val ticketId: Uuid,
) {
  suspend operator fun invoke(connection: SQLiteConnection) {
    val statement = connection.prepare(sql)
    try {
      val _tmpVehicleId: String? =
          with(dao.converters) {
            // A null vehicleId skips the VehicleId wrapper and hands null to the converter. When
            // the converter returns null, position 1 is bound to SQL NULL.
            vehicleId
                ?.let { it ->
                  VehicleId(
                      it,
                  )
                }
                .vehicleIdToString()
          }
      if (_tmpVehicleId == null) {
        statement.bindNull(1)
      } else {
        statement.bindText(1, _tmpVehicleId)
      }
      val _tmpDate: String? = with(dao.converters) { date.instantToString() }
      if (_tmpDate == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpDate)
      }
      val _tmpTicketId: String? =
          with(dao.converters) {
            TicketId(
                    ticketId,
                )
                .ticketIdToString()
          }
      if (_tmpTicketId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpTicketId)
      }
      // One step runs the statement, and no result rows are read.
      statement.step()
    } finally {
      // Running in finally releases the statement even when a bind or the step fails.
      statement.close()
    }
  }
}
