package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/** A ticket with its items, parties, vehicle, pictures and price list. */
data class TicketWithDetails(
    @Embedded val ticket: TicketEntity,
    @Relation(entity = ItemEntity::class, parentColumns = ["id"], entityColumns = ["ticket_id"])
    val lines: List<ItemRelation>,
    @Relation(parentColumns = ["driver_id"], entityColumns = ["id"])
    val driver: CustomerEntity?,
    @Relation(parentColumns = ["vehicle_id"], entityColumns = ["id"])
    val vehicle: VehicleEntity?,
    @Relation(parentColumns = ["vendor_id"], entityColumns = ["id"])
    val vendor: CustomerEntity?,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val attachments: List<PictureEntity>,
    @Relation(parentColumns = ["price_list_id"], entityColumns = ["id"])
    val priceList: PriceListEntity?,
)
