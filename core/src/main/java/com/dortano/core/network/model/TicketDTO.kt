/*
 * Maps one row of the server's ticket table to and from JSON with kotlinx.serialization, and
 * @SerialName gives the snake_case columns. A row must contain id, account_id, location_id,
 * currency, status, created_at and modified_at; the other columns fall back to null when absent.
 * Only status goes through TicketStatusText, which writes it with toString and reads it with
 * fromString.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A row of the server's `ticket` table. */
@Serializable
data class TicketDTO(
    val id: TicketId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("location_id") val locationId: LocationId,
    @SerialName("serial_number") val serialNumber: Int? = null,
    @SerialName("tentative_serial_number") val tentativeSerialNumber: Int? = null,
    val currency: String,
    @Serializable(with = TicketStatusText::class) val status: TicketStatus,
    val description: String? = null,
    @SerialName("driver_id") val driverId: CustomerId? = null,
    @SerialName("vehicle_id") val vehicleId: VehicleId? = null,
    @SerialName("vendor_id") val vendorId: CustomerId? = null,
    @SerialName("price_list_id") val priceListId: PriceListId? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("active_device_id") val activeDeviceId: DeviceId? = null,
)

/** A ticket status as the server keeps it: its lower-case name. */
object TicketStatusText : KSerializer<TicketStatus> {
    /**
     * Declares the status as a primitive string, so JSON carries it as a bare value rather than as
     * a nested object.
     */
    override val descriptor = PrimitiveSerialDescriptor("TicketStatusText", PrimitiveKind.STRING)

    /**
     * Sends toString(), which makes TicketStatus.toString part of the wire format: any change to
     * its output changes what the server receives.
     */
    override fun serialize(encoder: Encoder, value: TicketStatus) = encoder.encodeString(value.toString())

    /**
     * Parses with fromString, which must accept every string that toString yields, or a ticket
     * this app wrote will not read back.
     */
    override fun deserialize(decoder: Decoder): TicketStatus = TicketStatus.fromString(decoder.decodeString())
}
