/*
 * Typed id wrappers around a nullable Uuid. Each is a serializable inline value class and encodes
 * in JSON as the bare uuid, so swapping a raw Uuid field for one of them keeps stored data the
 * same.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable @JvmInline value class AccountId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class BuyerId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class CarrierId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class CategoryId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class CommodityId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class CustomerId(override val uuid: Uuid?) : Identifiable
/**
 * ItemId, PackageId, PaymentId, ReconciliationId and TicketId default to Uuid.random(), so calling
 * the constructor with no argument creates a fresh id each time; the other ids must be given one.
 */
@Serializable @JvmInline value class ItemId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class LocationId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class PackageId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class PaymentId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class QuickWordId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class ReconciliationId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class ShipmentId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class TicketAuditId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class TicketId(override val uuid: Uuid? = Uuid.random()) : Identifiable
@Serializable @JvmInline value class UserId(override val uuid: Uuid?) : Identifiable
@Serializable @JvmInline value class VehicleId(override val uuid: Uuid?) : Identifiable
/**
 * Also a CameraId, so an IP camera id can stand wherever a camera is chosen, alongside
 * DisabledCameraId.
 */
@Serializable @JvmInline value class IpCameraId(override val uuid: Uuid?) : Identifiable, CameraId

/** The id of this device, as a till station binding records it. */
@Serializable @JvmInline value class DeviceId(val value: Uuid)
