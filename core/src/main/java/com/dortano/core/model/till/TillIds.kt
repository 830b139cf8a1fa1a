/*
 * Typed ids for the till records, each an inline wrapper of a nullable Uuid. All but TillCountId
 * default to Uuid.random(), so a count's id must be given.
 */
package com.dortano.core.model.till

import com.dortano.core.model.Identifiable
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable @JvmInline value class TillMovementId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class TillSessionId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class TillStationId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class TillCountId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class DeviceStationBindingId(override val uuid: Uuid? = Uuid.random()) : Identifiable
