package com.dortano.core.model

/** A quick word (a ready-made text for notes) of a location, ordered by [rank]. */
data class QuickWordItem(
    val id: QuickWordId,
    val locationId: LocationId,
    val rank: String,
    val value: String,
    val textColor: String?,
    val backgroundColor: String?,
)
