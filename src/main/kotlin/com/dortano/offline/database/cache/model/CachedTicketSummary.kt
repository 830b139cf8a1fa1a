package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/** A cached customer with its pictures (the license's front and back among them). */
data class CachedTicketSummary(
    @Embedded val customer: CustomerEntity,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val pictures: List<PictureEntity>,
)
