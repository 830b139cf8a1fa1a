package com.dortano.offline.data.buyer

import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerSave
import com.dortano.offline.database.cache.model.BuyerEntity

/** The buyer this cached row holds ([BuyerMapper.toModel]). */
internal fun BuyerEntity.toDomain(): Buyer = BuyerMapper.toModel(this)

/** The cache row of this save ([BuyerMapper.fromSave]). */
internal fun BuyerSave.toEntity(): BuyerEntity = BuyerMapper.fromSave(this)
