/*
 * Maps one row of the server's item table to and from JSON with kotlinx.serialization, and the
 * @SerialName annotations give the snake_case column names. Fields with defaults may be absent
 * from a row, but id, account_id, ticket_id, created_at, created_by and modified_at must be
 * present. Only pricing_unit goes through PricingUnitText, so it travels as PricingUnit's encoding
 * string rather than through the default serializer that PriceListItemDTO's pricing_unit still
 * uses. A null column stays null without reaching that serializer.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A row of the server's `item` table; a set [deletedAt] marks a deleted item. */
@Serializable
data class ItemDTO(
    val id: Uuid,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("ticket_id") val ticketId: TicketId,
    @SerialName("commodity_id") val commodityId: CommodityId? = null,
    val gross: Weight? = null,
    val tare: Weight? = null,
    val price: Price? = null,
    @SerialName("pricing_unit") @Serializable(with = PricingUnitText::class) val unit: PricingUnit? = null,
    val deduction: Weight? = null,
    val contamination: Percentage? = null,
    val charge: Money? = null,
    val notes: String? = null,
    @SerialName("reconciliation_id") val reconciled: ReconciliationId? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by") val createdById: UserId,
    @SerialName("is_manual_price") val isManualPrice: Boolean = false,
    val amount: Money? = null,
    @SerialName("item_type") val itemType: ItemType = ItemType.COMMODITY,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/** A pricing unit as the server keeps it: its encoding ("lb", "kg"...). */
object PricingUnitText : KSerializer<PricingUnit> {
    /**
     * The STRING primitive kind makes JSON write the unit as a bare string, not an object; the
     * descriptor name must stay distinct from other serial names.
     */
    override val descriptor = PrimitiveSerialDescriptor("PricingUnitText", PrimitiveKind.STRING)

    /**
     * Writes only the unit's encoding, so any change to what encoding returns changes the
     * pricing_unit text sent to the server.
     */
    override fun serialize(encoder: Encoder, value: PricingUnit) = encoder.encodeString(value.encoding)

    /**
     * Reads the column back through fromEncoding, so the round trip holds only while fromEncoding
     * maps every encoding value back to its own unit; how it treats unknown text decides how a bad
     * row fails.
     */
    override fun deserialize(decoder: Decoder): PricingUnit = PricingUnit.fromEncoding(decoder.decodeString())
}
