package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

/** Stand-in (people domain): a customer with its pictures, as the customer mapper reads it. */
data class CachedTicketSummary(
    @Embedded val customer: CustomerEntity,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val pictures: List<PictureEntity>,
)
