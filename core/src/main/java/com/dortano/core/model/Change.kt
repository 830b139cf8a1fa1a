/*
 * Defines each kind of local edit the app queues for the server as a subclass of the sealed
 * Change, serialized to JSON so it can wait in the queue until it is sent. Change.type names a
 * change by its class's simple name. tableNameFor turns that name into the server table it writes,
 * using the private changeTables map. The pairing therefore holds only while the map keys are
 * spelled exactly like the class names. Every subclass but Raw has a key, so a Raw change or any
 * unknown name yields null.
 */
package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A local edit waiting in the queue to be sent to the server, stored as JSON.
 */
@Serializable
sealed class Change {
    /** A queued row whose JSON no longer decodes; kept as it was stored. */
    @Serializable
    data class Raw(val raw: String) : Change()

    /**
     * Carries every editable account field in one change, unlike the ticket, item and package
     * setters below, which carry one field each.
     */
    @Serializable
    data class UpdateAccount(
        val id: AccountId,
        val address: Address,
        val name: String,
        val phoneNumber: String?,
        val email: String?,
        val roundingInterval: Money?,
        val signatureMessage: String?,
        val leadsUsername: String?,
        val leadsPassword: String?,
        val leadsStoreId: Int?,
        val leadsAutoSubmit: Boolean,
    ) : Change()

    /**
     * Each Save change wraps a whole Save record, so one change carries the entity's full state;
     * the Save and Delete changes for one entity map to the same table in changeTables.
     */
    @Serializable
    data class SaveShipment(val save: ShipmentSave) : Change()

    @Serializable
    data class SaveBuyer(val save: BuyerSave) : Change()

    @Serializable
    data class SaveCarrier(val carrier: CarrierSave) : Change()

    @Serializable
    data class SaveCategory(val category: CategorySave) : Change()

    /**
     * Deletes name the row by a raw Uuid and carry the time of deletion. A serializable value
     * class encodes as its bare value, so switching id to CategoryId would leave the JSON
     * unchanged.
     */
    @Serializable
    data class DeleteCategory(val id: Uuid, val time: Instant) : Change()

    @Serializable
    data class SaveCommodity(val commodity: CommoditySave) : Change()

    @Serializable
    data class DeleteCommodity(val id: Uuid, val time: Instant) : Change()

    @Serializable
    data class SaveCustomer(val customer: CustomerSave) : Change()

    @Serializable
    data class DeleteCustomer(val id: Uuid, val time: Instant) : Change()

    @Serializable
    data class UpdateCustomerPriceList(val customerId: Uuid, val priceListId: Uuid) : Change()

    /**
     * currency and tentativeSerialNumber default to null, so queued rows whose JSON lacks those
     * keys still decode. A new field added without a default would make such rows fail to decode.
     * The ticket is created together with ids for an operation, an item and a transaction.
     */
    @Serializable
    data class CreateTicket(
        val ticketId: TicketId,
        val createdAt: Instant,
        val accountId: AccountId,
        val operationId: Uuid,
        val itemId: Uuid,
        val transactionId: Uuid,
        val currency: String? = null,
        val tentativeSerialNumber: Int? = null,
    ) : Change()

    @Serializable
    data class UpdateTicketStatus(val ticketId: Uuid, val status: TicketStatus) : Change()

    /**
     * Each ticket setter carries one field by itself, so edits to different fields of one ticket
     * queue as separate changes, all mapped to the ticket table.
     */
    @Serializable
    data class SetTicketDriver(val ticketId: Uuid, val userId: Uuid) : Change()

    @Serializable
    data class SetTicketVehicle(val ticketId: Uuid, val vehicleId: Uuid) : Change()

    @Serializable
    data class SetTicketVendor(val ticketId: Uuid, val vendorId: Uuid) : Change()

    @Serializable
    data class SetTicketPriceList(val ticketId: Uuid, val priceListId: Uuid) : Change()

    @Serializable
    data class SetTicketDescription(val ticketId: Uuid, val description: String) : Change()

    /**
     * Holds two customer ids, from and to, and maps to the ticket table; its vehicle counterpart
     * at the end of the class names them oldId and newId instead.
     */
    @Serializable
    data class ReplaceCustomerOnTickets(val from: Uuid, val to: Uuid) : Change()

    /**
     * itemId is typed while ticketId and commodityId are raw Uuid; both forms encode as a bare
     * uuid string in the JSON.
     */
    @Serializable
    data class CreateItem(
        val itemId: ItemId,
        val ticketId: Uuid,
        val commodityId: Uuid,
        val pricingUnit: PricingUnit,
        val createdAt: Instant,
    ) : Change()

    /**
     * A rounding adjustment is created as an item of its own, sharing the item table, with an
     * amount in place of weights and price.
     */
    @Serializable
    data class CreateItemRoundingAdjustment(
        val itemId: ItemId,
        val ticketId: Uuid,
        val amountCents: Long,
        val createdAt: Instant,
    ) : Change()

    @Serializable
    data class SetItemCommodity(val itemId: Uuid, val commodityId: Uuid) : Change()

    @Serializable
    data class SetItemUnit(val itemId: Uuid, val pricingUnit: PricingUnit) : Change()

    /**
     * The item weight setters take a non-null Weight, whereas SetItemContamination accepts null
     * and the package weight setters below take nullable weights.
     */
    @Serializable
    data class SetItemGross(val itemId: Uuid, val grossWeight: Weight) : Change()

    @Serializable
    data class SetItemTare(val itemId: Uuid, val tareWeight: Weight) : Change()

    @Serializable
    data class SetItemDeduction(val itemId: Uuid, val deductionWeight: Weight) : Change()

    @Serializable
    data class SetItemContamination(val itemId: Uuid, val contamination: Percentage?) : Change()

    @Serializable
    data class SetItemTicket(val itemId: Uuid, val ticketId: Uuid) : Change()

    @Serializable
    data class SetItemPrice(val itemId: Uuid, val price: Price, val priorityPricing: Boolean) : Change()

    @Serializable
    data class SetItemNotes(val itemId: Uuid, val notes: String) : Change()

    @Serializable
    data class DeleteItem(val itemId: Uuid, val deletedAt: Instant) : Change()

    /**
     * parentId is nullable; unitOfMeasure and createdBy default to null so rows queued without
     * those keys still decode.
     */
    @Serializable
    data class CreatePackage(
        val packageId: PackageId,
        val parentId: PackageId?,
        val createdAt: Instant,
        val unitOfMeasure: UnitOfMeasure? = null,
        val createdBy: Uuid? = null,
    ) : Change()

    @Serializable
    data class SetPackageCommodity(val packageId: PackageId, val commodityId: Uuid?) : Change()

    @Serializable
    data class SetPackageGross(val packageId: PackageId, val gross: Weight?) : Change()

    @Serializable
    data class SetPackageTare(val packageId: PackageId, val tare: Weight?) : Change()

    @Serializable
    data class SetPackageNotes(val packageId: PackageId, val notes: String?) : Change()

    @Serializable
    data class SetPackageStatus(val packageId: PackageId, val status: PackageStatus) : Change()

    /**
     * The property is written under the JSON key packageType, because a key named type would clash
     * with the class discriminator that kotlinx.serialization names type by default for this
     * sealed hierarchy.
     */
    @Serializable
    data class SetPackageType(val packageId: PackageId, @SerialName("packageType") val type: PackageType) : Change()

    /**
     * billOfLadingId is nullable, and this change maps to the package table, not bill_of_lading.
     */
    @Serializable
    data class SetPackageBol(val packageId: PackageId, val billOfLadingId: Uuid?) : Change()

    @Serializable
    data class DeletePackage(val packageId: PackageId, val deletedAt: Instant) : Change()

    @Serializable
    data class CreatePayment(
        val id: PaymentId,
        val ticketId: Uuid,
        val paymentMethod: PaymentMethod,
        val amount: Long,
        val referenceNumber: String?,
        val createdAt: Instant,
        val createdBy: Uuid,
    ) : Change()

    /**
     * Holds the path of a file on this device, not the picture's bytes, plus the entityPath and
     * label that name the picture as in Picture.
     */
    @Serializable
    data class UploadPicture(val entityId: Uuid, val entityPath: String, val label: String, val filePath: String) : Change()

    @Serializable
    data class SavePrice(val commodityId: Uuid, val priceListId: Uuid, val price: Price) : Change()

    @Serializable
    data class SavePriceList(val priceListId: Uuid, val name: String) : Change()

    /**
     * Saves a whole list of quick words in one change, while DeleteQuickWord removes one by id
     * with an optional time.
     */
    @Serializable
    data class SaveQuickWords(val words: List<QuickWordSave>) : Change()

    @Serializable
    data class DeleteQuickWord(val id: Uuid, val time: Instant?) : Change()

    /**
     * Lists the items and packages the reconciliation covers by their ids; createdBy defaults to
     * null so rows queued without it still decode.
     */
    @Serializable
    data class CreateReconciliation(
        val id: ReconciliationId,
        val commodityId: CommodityId,
        val amount: Weight,
        val adjustment: Weight,
        val notes: String?,
        val createdAt: Instant,
        val items: List<ItemId>,
        val packages: List<PackageId>,
        val createdBy: UserId? = null,
    ) : Change()

    /**
     * movementType is the JSON key for type, which avoids the same clash with the class
     * discriminator as in SetPackageType.
     */
    @Serializable
    data class RecordTillMovement(
        val movementId: TillMovementId,
        val sessionId: TillSessionId,
        val cashierId: Uuid,
        @kotlinx.serialization.SerialName("movementType") val type: TillMovementType,
        val amountMinor: Long,
        val referenceId: Uuid?,
        val note: String?,
        val createdAt: Instant,
    ) : Change()

    @Serializable
    data class CreateTicketAuditEvent(
        val id: TicketAuditId,
        val accountId: AccountId,
        val ticketId: TicketId,
        val reason: AuditReason,
        val note: String?,
        val createdAt: Instant,
        val createdBy: UserId,
    ) : Change()

    @Serializable
    data class ResolveTicketAuditEvent(val id: Uuid, val resolvedBy: Uuid, val resolvedAt: Instant) : Change()

    /**
     * Roles are sent as two sets, those to add and those to remove, rather than as the user's full
     * role set.
     */
    @Serializable
    data class UpdateUser(
        val id: UserId,
        val name: String,
        val email: String,
        val weighmasterLicense: String?,
        val addRoles: Set<UserRole>,
        val removeRoles: Set<UserRole>,
    ) : Change()

    @Serializable
    data class SaveVehicle(val vehicle: VehicleSave) : Change()

    @Serializable
    data class ReplaceCustomerOnVehicles(val oldId: Uuid, val newId: Uuid) : Change()
}

/** The kind of a change, as the queue stores it beside the change: its class's simple name. */
val Change.type: String get() = this::class.simpleName ?: "Change"

/**
 * The server table that a queued change of this [type] writes, whose feed must wait until the
 * change is sent; null when it writes none that a feed reads.
 */
fun tableNameFor(type: String): String? = changeTables[type]

/**
 * Several kinds share one table: the eight ticket changes all map to ticket, and SetPackageBol
 * maps to package. A subclass added to Change needs a key here, or tableNameFor returns null for
 * it.
 */
private val changeTables: Map<String, String> = mapOf(
    "UpdateAccount" to "account",
    "SaveShipment" to "bill_of_lading",
    "SaveBuyer" to "buyer",
    "SaveCarrier" to "carrier",
    "SaveCategory" to "category",
    "DeleteCategory" to "category",
    "SaveCommodity" to "commodity",
    "DeleteCommodity" to "commodity",
    "SaveCustomer" to "customer",
    "DeleteCustomer" to "customer",
    "UpdateCustomerPriceList" to "customer",
    "CreateTicket" to "ticket",
    "UpdateTicketStatus" to "ticket",
    "SetTicketDriver" to "ticket",
    "SetTicketVehicle" to "ticket",
    "SetTicketVendor" to "ticket",
    "SetTicketPriceList" to "ticket",
    "SetTicketDescription" to "ticket",
    "ReplaceCustomerOnTickets" to "ticket",
    "CreateItem" to "item",
    "CreateItemRoundingAdjustment" to "item",
    "SetItemCommodity" to "item",
    "SetItemUnit" to "item",
    "SetItemGross" to "item",
    "SetItemTare" to "item",
    "SetItemDeduction" to "item",
    "SetItemContamination" to "item",
    "SetItemTicket" to "item",
    "SetItemPrice" to "item",
    "SetItemNotes" to "item",
    "DeleteItem" to "item",
    "CreatePackage" to "package",
    "SetPackageCommodity" to "package",
    "SetPackageGross" to "package",
    "SetPackageTare" to "package",
    "SetPackageNotes" to "package",
    "SetPackageStatus" to "package",
    "SetPackageType" to "package",
    "SetPackageBol" to "package",
    "DeletePackage" to "package",
    "CreatePayment" to "payment",
    "UploadPicture" to "picture",
    "SavePrice" to "price",
    "SavePriceList" to "price_list",
    "SaveQuickWords" to "quick_word",
    "DeleteQuickWord" to "quick_word",
    "CreateReconciliation" to "inventory_reconciliation",
    "RecordTillMovement" to "till_movement",
    "CreateTicketAuditEvent" to "ticket_audit",
    "ResolveTicketAuditEvent" to "ticket_audit",
    "UpdateUser" to "user",
    "SaveVehicle" to "vehicle",
    "ReplaceCustomerOnVehicles" to "vehicle",
)
