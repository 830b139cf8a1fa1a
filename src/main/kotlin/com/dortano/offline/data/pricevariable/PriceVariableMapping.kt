/*
 * Converts price variables from network DTO to cache entity to domain model, renaming name and
 * value fields at each step.
 */
package com.dortano.offline.data.pricevariable

import com.dortano.core.model.price.PriceVariable
import com.dortano.core.network.model.PriceVariableDTO
import com.dortano.offline.database.cache.model.PriceVariableEntity

internal fun PriceVariableDTO.toEntity(): PriceVariableEntity = PriceVariableEntity(
  id = id,
  accountId = accountId,
  variableName = name,
  currentValue = value,
  description = description,
  effectiveDate = effectiveDate,
  deleted = deleted,
  createdAt = createdAt,
)

/**
 * accountId, deleted and createdAt are dropped here, so callers of the domain model never see
 * them.
 */
internal fun PriceVariableEntity.toDomain(): PriceVariable = PriceVariable(
  id = id,
  name = variableName,
  value = currentValue,
  description = description,
  effectiveDate = effectiveDate,
)
