/*
 * Contract for removing one price variable, given its identifier.
 */
package com.dortano.offline.data.pricevariable

import kotlin.uuid.Uuid

interface PriceVariableDeleter {
  suspend fun delete(id: Uuid)
}
