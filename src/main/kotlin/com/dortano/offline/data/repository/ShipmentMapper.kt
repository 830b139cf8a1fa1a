/*
 * Converts shipments between storage, domain and network forms. Cached rows with joined relations
 * become domain Shipment objects; ShipmentCollector and ShipmentListCollector use this path for
 * every emitted row. Save requests and network DTOs become ShipmentEntity rows, which hold only
 * carrier and buyer ids. Packages and carrier and buyer objects therefore come back only through
 * the joined ShipmentWithRelations.
 */
package com.dortano.offline.data.repository

import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentSave
import com.dortano.core.network.model.ShipmentDTO
import com.dortano.offline.data.buyer.BuyerMapper
import com.dortano.offline.data.carrier.CarrierMapper
import com.dortano.offline.data.packages.toPackageItem
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.ShipmentWithRelations
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
object ShipmentMapper {
    /**
     * Scalar fields come from the embedded entity, while packages, carrier and buyer come from the
     * joined relations. accountId, carrierId and buyerId are not carried into the result.
     */
    fun toShipment(details: ShipmentWithRelations): Shipment {
        val entity = details.shipment
        return Shipment(
            id = entity.id,
            createdAt = entity.createdAt,
            packages = details.packages.map { it.toPackageItem() },
            shippingDate = entity.shippingDate,
            dueDate = entity.dueDate,
            carrier = details.carrier?.let(CarrierMapper::toDomain),
            buyer = details.buyer?.let(BuyerMapper::toModel),
            status = entity.status,
            sealNumber = entity.sealNumber,
        )
    }

    /**
     * Returns the same result as toShipment by delegating to it.
     */
    fun fromSummary(row: ShipmentWithRelations): Shipment = toShipment(row)

    fun toEntity(save: ShipmentSave): ShipmentEntity = ShipmentEntity(
        id = save.id,
        accountId = save.accountId,
        createdAt = save.createdAt,
        shippingDate = save.shippingDate,
        dueDate = save.dueDate,
        carrierId = save.carrierId,
        buyerId = save.buyerId,
        status = save.status,
        sealNumber = save.sealNumber,
    )

    /**
     * The raw DTO id is wrapped in ShipmentId, and the other fields are copied unchanged.
     */
    fun toEntity(dto: ShipmentDTO): ShipmentEntity = ShipmentEntity(
        id = ShipmentId(dto.id),
        accountId = dto.accountId,
        createdAt = dto.createdAt,
        shippingDate = dto.shippingDate,
        dueDate = dto.dueDate,
        carrierId = dto.carrierId,
        buyerId = dto.buyerId,
        status = dto.status,
        sealNumber = dto.sealNumber,
    )
}
