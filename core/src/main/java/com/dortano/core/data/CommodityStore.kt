package com.dortano.core.data

import com.dortano.core.model.CommodityModel
import kotlin.uuid.Uuid

/** Commodities by id, with their category. */
interface CommodityStore {
    /**
     * The result is non-null, so a missing commodity cannot come back as null.
     */
    suspend fun getCommodity(uuid: Uuid): CommodityModel
}
