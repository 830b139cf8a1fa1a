/*
 * Converts commodity records between network, cache and domain shapes. A DTO becomes a cache
 * entity, and a saved record and an entity convert both ways. A cached commodity joined with its
 * category becomes a display model. Each function copies fields one to one, except where a comment
 * below says otherwise.
 */
package com.dortano.offline.data.commodity

import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommodityModel
import com.dortano.core.model.CommoditySave
import com.dortano.core.network.model.CommodityDTO
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CommodityWithCategory

object CommodityMapper {

    /**
     * check throws IllegalStateException when deletedAt is set. Callers must route deleted DTOs
     * elsewhere before calling this.
     */
    fun dtoToEntity(dto: CommodityDTO): CommodityEntity {
        // Deleted commodities must not be stored as entities
        check(dto.deletedAt == null)
        with(dto) {
            return CommodityEntity(
                id = CommodityId(id),
                accountId = accountId,
                name = name,
                buttonName = buttonName,
                categoryId = categoryId,
                unitOfMeasure = unitOfMeasure,
                isVehicle = isVehicle,
                textColor = textColor,
                backgroundColor = backgroundColor,
                purchasable = purchasable,
                sellable = sellable,
                publicPrice = publicPrice
            )
        }
    }

    /**
     * The joined category is nullable. When no category is attached, the category name falls back
     * to an empty string rather than null.
     */
    fun withCategoryToModel(commodity: CommodityWithCategory) =
        with(commodity.commodity) {
            // accountId is always null here. purchasable, sellable and publicPrice are not carried
            // into the model, so a model cannot be converted back into a full entity.
            CommodityModel(
                id = id,
                name = name,
                buttonName = buttonName,
                accountId = null,
                categoryId = categoryId,
                categoryName = commodity.category?.name ?: "",
                unitOfMeasure = unitOfMeasure,
                isVehicle = isVehicle,
                textColor = textColor,
                backgroundColor = backgroundColor
            )
        }

    /**
     * entityToSave and saveToEntity carry the same twelve fields, so converting one way and then
     * back keeps every value.
     */
    fun entityToSave(entity: CommodityEntity): CommoditySave = with(entity) {
        CommoditySave(
            id = id,
            accountId = accountId,
            name = name,
            buttonName = buttonName,
            categoryId = categoryId,
            unitOfMeasure = unitOfMeasure,
            isVehicle = isVehicle,
            textColor = textColor,
            backgroundColor = backgroundColor,
            purchasable= purchasable,
            sellable= sellable,
            publicPrice = publicPrice,
        )
    }

    fun saveToEntity(save: CommoditySave): CommodityEntity = with(save) {
        CommodityEntity(
            id = id,
            accountId = accountId,
            name = name,
            buttonName = buttonName,
            categoryId = categoryId,
            unitOfMeasure = unitOfMeasure,
            isVehicle = isVehicle,
            textColor = textColor,
            backgroundColor = backgroundColor,
            purchasable = purchasable,
            sellable = sellable,
            publicPrice = publicPrice
        )
    }
}
