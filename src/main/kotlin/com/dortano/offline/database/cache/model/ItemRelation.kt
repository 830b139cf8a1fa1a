package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/** An item with its commodity, its pictures and its ticket. */
data class ItemRelation(
    @Embedded val item: ItemEntity,
    @Relation(parentColumns = ["commodity_id"], entityColumns = ["id"])
    val commodity: CommodityEntity?,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val pictures: List<PictureEntity>,
    @Relation(parentColumns = ["ticket_id"], entityColumns = ["id"])
    val ticket: TicketEntity,
)
