/*
 * Loads a shipment together with its carrier and buyer, each null when its id column matches no
 * row. It also loads every package whose shipment_id equals the shipment id, with that package's
 * commodity and pictures.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/**
 * entity = PackageEntity::class tells Room which table the packages come from, because
 * PackageWithDetails is not an entity itself.
 */
data class ShipmentWithRelations(
    @Embedded val shipment: ShipmentEntity,
    @Relation(entity = PackageEntity::class, parentColumns = ["id"], entityColumns = ["shipment_id"])
    val packages: List<PackageWithDetails>,
    @Relation(parentColumns = ["carrier_id"], entityColumns = ["id"])
    val carrier: CarrierEntity?,
    @Relation(parentColumns = ["buyer_id"], entityColumns = ["id"])
    val buyer: BuyerEntity?,
)
