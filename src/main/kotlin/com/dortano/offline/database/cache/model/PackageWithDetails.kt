/*
 * Loads a package with the pictures whose entity_id equals the package id and with its commodity,
 * which is null when commodity_id matches no row. The property `package` needs backquotes because
 * package is a Kotlin keyword.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

data class PackageWithDetails(
    @Embedded val `package`: PackageEntity,
    @Relation(parentColumns = ["commodity_id"], entityColumns = ["id"])
    val commodity: CommodityEntity?,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val pictures: List<PictureEntity>,
)
