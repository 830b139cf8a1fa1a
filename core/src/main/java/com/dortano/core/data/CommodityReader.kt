package com.dortano.core.data

import com.dortano.core.model.PackageId
import com.dortano.core.model.weight.UnitOfMeasure

/** Reads a package's commodity, for the unit a package made under it inherits. */
interface CommodityReader {
    /**
     * Two kinds of absence: no commodity (a null result), or one without a unit (a null quantity).
     */
    suspend fun readCommodity(packageId: PackageId): PackageCommodity?
}

/** A package's commodity as far as a child package needs it: its unit, when it has one. */
data class PackageCommodity(val quantity: UnitOfMeasure?)
