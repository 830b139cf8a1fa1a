/*
 * Typed ids for price lists, their items and variables; only PriceListId gets a fresh random Uuid
 * when built without one.
 */
package com.dortano.core.model.price

import com.dortano.core.model.Identifiable
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable @JvmInline value class PriceListId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class PriceListItemId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class PriceVariableId(override val uuid: Uuid?) : Identifiable
