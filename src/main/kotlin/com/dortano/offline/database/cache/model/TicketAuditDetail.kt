package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Embedded
import com.dortano.core.model.TicketStatus

/** An audit with the serial numbers and status of its ticket and the name of its author. */
data class TicketAuditDetail(
    @Embedded val entity: TicketAuditEntity,
    @ColumnInfo(name = "serial_number") val serialNumber: Int?,
    @ColumnInfo(name = "tentative_serial_number") val tentativeSerialNumber: Int?,
    @ColumnInfo(name = "ticket_status") val ticketStatus: TicketStatus?,
    @ColumnInfo(name = "created_by_name") val createdByName: String?,
)
