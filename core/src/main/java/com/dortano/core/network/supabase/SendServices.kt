/*
 * Turns each queued change into PostgREST writes through upsertRows and updateRows. New records
 * are upserted as one row, built from a save model with rowOf or column by column with row. Field
 * changes and deletions update only the named columns of the row whose id matches, or whose
 * foreign-key column matches when one customer replaces another. Each service holds only the
 * client it is given and keeps no state between calls. ReconciliationService and UserService chain
 * several writes and return the first one the server does not take, leaving earlier writes in
 * place. TicketService.replaceCustomer runs both of its writes before checking either.
 */
package com.dortano.core.network.supabase

import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.ApiResult
import com.dortano.core.model.AuditReason
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.CategorySave
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.Identifiable
import com.dortano.core.model.ItemType
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.QuickWordSave
import com.dortano.core.model.ShipmentSave
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserRole
import com.dortano.core.model.VehicleSave
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.call.apiCall
import com.dortano.core.network.model.AccountUpdateDTO
import com.dortano.core.network.model.UpdateResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlin.time.Instant
import kotlin.uuid.Uuid

/*
 * The services the change sender calls: each queued change becomes one write to the server table
 * that the matching sync feed reads. Deletions are marked with deleted_at, which the feeds read as
 * deletions.
 */

private val Identifiable.key: String get() = uuid.toString()

/** This result when the server did not take the write, else null. */
private fun ApiResult<*>.refusal(): ApiResult<Nothing>? = this as? ApiResult.Failure ?: this as? ApiResult.Empty

class AccountService(private val supabase: SupabaseClient) {
    /**
     * Writes every field of the update, snake-cased, into the account row whose id is the update's
     * id. If no row has that id, the result is a Success with rowCount 0, not a failure.
     */
    suspend fun updateAccount(update: AccountUpdateDTO): ApiResult<UpdateResult> =
        supabase.updateRows("account", update.id.key, rowOf(update))
}

/** Shipments, also called bills of lading. */
class BillOfLadingService(private val supabase: SupabaseClient) {
    /**
     * The columns written come from ShipmentSave's field names, so renaming a field there renames
     * the column sent to bill_of_lading.
     */
    suspend fun save(save: ShipmentSave): ApiResult<Unit> = supabase.upsertRows("bill_of_lading", rowOf(save))
}

/** The account's business clients: the buyers and the carriers of its shipments. */
class BusinessClientService(private val supabase: SupabaseClient) {
    /**
     * Buyers and carriers go to separate tables, and Kotlin picks the overload from the save's
     * static type.
     */
    suspend fun save(save: BuyerSave): ApiResult<Unit> = supabase.upsertRows("buyer", rowOf(save))

    suspend fun save(save: CarrierSave): ApiResult<Unit> = supabase.upsertRows("carrier", rowOf(save))
}

class CategoryService(private val supabase: SupabaseClient) {
    suspend fun save(save: CategorySave): ApiResult<Unit> = supabase.upsertRows("category", rowOf(save))

    /**
     * Sets deleted_at on the matching row and leaves the other columns alone. An id with no row
     * gives Success with rowCount 0. The commodity, customer, item and package deletes below work
     * the same way.
     */
    suspend fun delete(id: Uuid, time: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("category", id, row("deleted_at" to time))
}

class CommodityService(private val supabase: SupabaseClient) {
    suspend fun save(save: CommoditySave): ApiResult<Unit> = supabase.upsertRows("commodity", rowOf(save))

    suspend fun delete(id: Uuid, time: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("commodity", id, row("deleted_at" to time))
}

class CustomerService(private val supabase: SupabaseClient) {
    suspend fun save(save: CustomerSave): ApiResult<Unit> = supabase.upsertRows("customer", rowOf(save))

    suspend fun delete(id: Uuid, time: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("customer", id, row("deleted_at" to time))

    /**
     * Writes only price_list_id, so the customer's other columns keep their server values.
     */
    suspend fun setPriceList(customerId: Uuid, priceListId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("customer", customerId, row("price_list_id" to priceListId))
}

class TicketService(private val supabase: SupabaseClient) {
    /**
     * Creates the ticket as one upserted row with status OPEN. A null currency or
     * tentativeSerialNumber is written as JSON null. Uuid, Instant and enum values go out as their
     * toString() text.
     */
    suspend fun create(owner: Uuid, ticketId: Uuid, createdAt: Instant, locationId: Uuid, currency: String?, tentativeSerialNumber: Int?, deviceId: Uuid): ApiResult<Unit> =
        supabase.upsertRows(
            "ticket",
            row(
                "id" to ticketId, "account_id" to owner, "location_id" to locationId, "currency" to currency,
                "status" to TicketStatus.OPEN, "created_at" to createdAt,
                "tentative_serial_number" to tentativeSerialNumber, "active_device_id" to deviceId,
            ),
        )

    suspend fun updateStatus(ticketId: Uuid, status: TicketStatus): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("status" to status))

    /**
     * The customer is stored in driver_id, the column replaceCustomer filters on for its first
     * update.
     */
    suspend fun setCustomer(ticketId: Uuid, customerId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("driver_id" to customerId))

    suspend fun setVehicle(ticketId: Uuid, vehicleId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("vehicle_id" to vehicleId))

    /**
     * The business client is stored in vendor_id, the column replaceCustomer filters on for its
     * second update.
     */
    suspend fun setBusinessClient(ticketId: Uuid, businessClientId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("vendor_id" to businessClientId))

    suspend fun setPriceList(ticketId: Uuid, priceListId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("price_list_id" to priceListId))

    suspend fun setDescription(ticketId: Uuid, description: String): ApiResult<UpdateResult> =
        supabase.updateRows("ticket", ticketId, row("description" to description))

    /** Moves every ticket of one customer, as driver or as vendor, to another. */
    suspend fun replaceCustomer(oldCustomerId: Uuid, newCustomerId: Uuid): ApiResult<UpdateResult> {
        // Both updates are sent before either result is looked at, so the vendor update runs even
        // when the driver update was refused.
        val drivers = supabase.updateRows("ticket", oldCustomerId, row("driver_id" to newCustomerId), "driver_id")
        val vendors = supabase.updateRows("ticket", oldCustomerId, row("vendor_id" to newCustomerId), "vendor_id")
        // When both fail, the driver update's result is the one returned.
        if (drivers !is ApiResult.Success) return drivers
        if (vendors !is ApiResult.Success) return vendors
        // Example: the old customer is driver on 3 tickets and vendor on 1, giving rowCount 4. A
        // ticket with the old customer in both columns is counted once by each update, so it adds
        // 2.
        return ApiResult.Success(UpdateResult(drivers.value.rowCount + vendors.value.rowCount))
    }
}

class ItemService(private val supabase: SupabaseClient) {
    /**
     * Items made here are always COMMODITY rows with is_manual_price false and created_by set to
     * the owner. The pricing unit is sent as its encoding rather than its toString().
     */
    suspend fun create(owner: Uuid, itemId: Uuid, ticketId: Uuid, commodityId: Uuid, unit: PricingUnit, createdAt: Instant): ApiResult<Unit> =
        supabase.upsertRows(
            "item",
            row(
                "id" to itemId, "account_id" to owner, "ticket_id" to ticketId, "commodity_id" to commodityId,
                "pricing_unit" to unit.encoding, "item_type" to ItemType.COMMODITY, "created_at" to createdAt, "created_by" to owner, "is_manual_price" to false,
            ),
        )

    /**
     * A rounding adjustment carries an amount and no commodity or pricing unit. It shares the item
     * table with commodity items, and item_type tells the two apart.
     */
    suspend fun createRoundingAdjustment(owner: Uuid, itemId: Uuid, ticketId: Uuid, amount: Long, createdAt: Instant): ApiResult<Unit> =
        supabase.upsertRows(
            "item",
            row(
                "id" to itemId, "account_id" to owner, "ticket_id" to ticketId, "amount" to amount,
                "item_type" to ItemType.ROUNDING_ADJUSTMENT, "created_at" to createdAt, "created_by" to owner, "is_manual_price" to false,
            ),
        )

    suspend fun setCommodity(itemId: Uuid, commodityId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("commodity_id" to commodityId))

    suspend fun setUnit(itemId: Uuid, unit: PricingUnit): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("pricing_unit" to unit.encoding))

    suspend fun setGross(itemId: Uuid, gross: Weight): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("gross" to gross.value))

    suspend fun setTare(itemId: Uuid, tare: Weight): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("tare" to tare.value))

    /**
     * Price and the manual flag go in one request, so the row is never left with a new price and
     * the old flag.
     */
    suspend fun setPrice(itemId: Uuid, price: Price, isManualPrice: Boolean): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("price" to price.value, "is_manual_price" to isManualPrice))

    /**
     * A null contamination writes JSON null and clears the column.
     */
    suspend fun setContamination(itemId: Uuid, contamination: Percentage?): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("contamination" to contamination?.value))

    suspend fun setDeduction(itemId: Uuid, deduction: Weight): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("deduction" to deduction.value))

    /**
     * Moving an item to another ticket rewrites only ticket_id.
     */
    suspend fun setTicket(itemId: Uuid, ticketId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("ticket_id" to ticketId))

    suspend fun setNotes(itemId: Uuid, notes: String): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("notes" to notes))

    suspend fun delete(itemId: Uuid, time: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("item", itemId, row("deleted_at" to time))
}

class PackageService(private val supabase: SupabaseClient) {
    /**
     * Packages start in DRAFT. parentId, unitOfMeasure and createdBy may be null, and row() writes
     * null as JSON null.
     */
    suspend fun create(
        owner: Uuid,
        packageId: Uuid,
        parentId: Uuid?,
        createdAt: Instant,
        unitOfMeasure: UnitOfMeasure?,
        createdBy: Uuid?,
    ): ApiResult<Unit> =
        supabase.upsertRows(
            "package",
            row(
                "id" to packageId, "account_id" to owner, "parent_id" to parentId, "status" to PackageStatus.DRAFT,
                "created_at" to createdAt, "unit_of_measure" to unitOfMeasure, "created_by" to createdBy,
            ),
        )

    /**
     * A null weight clears gross. setTare, setNotes and setCommodity below clear their column the
     * same way.
     */
    suspend fun setGross(packageId: Uuid, gross: Weight?): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("gross" to gross?.value))

    suspend fun setTare(packageId: Uuid, tare: Weight?): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("tare" to tare?.value))

    suspend fun setNotes(packageId: Uuid, notes: String?): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("notes" to notes))

    suspend fun setCommodity(packageId: Uuid, commodityId: Uuid?): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("commodity_id" to commodityId))

    suspend fun setStatus(packageId: Uuid, status: PackageStatus): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("status" to status))

    suspend fun setType(packageId: Uuid, type: PackageType): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("package_type" to type))

    /**
     * The bill of lading id is stored in shipment_id, and a null id clears it.
     */
    suspend fun setBol(packageId: Uuid, bolId: Uuid?): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("shipment_id" to bolId))

    suspend fun delete(packageId: Uuid, time: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("package", packageId, row("deleted_at" to time))
}

class PaymentService(private val supabase: SupabaseClient) {
    /**
     * Every payment is created with void false. A null referenceNumber is written as JSON null.
     */
    suspend fun create(
        owner: Uuid,
        paymentId: Uuid,
        ticketId: Uuid,
        amount: Long,
        paymentMethod: PaymentMethod,
        referenceNumber: String?,
        createdAt: Instant,
        createdBy: Uuid,
    ): ApiResult<Unit> = supabase.upsertRows(
        "payment",
        row(
            "id" to paymentId, "account_id" to owner, "ticket_id" to ticketId, "amount" to amount,
            "payment_method" to paymentMethod, "reference_number" to referenceNumber, "void" to false,
            "created_at" to createdAt, "created_by" to createdBy,
        ),
    )
}

/** The price of a commodity on a price list. */
class PriceApi(private val supabase: SupabaseClient) {
    /**
     * The row has no id column, only account, commodity, price list and price. Which existing row
     * the upsert replaces is therefore decided by the price table's key on the server.
     */
    suspend fun save(owner: Uuid, commodityId: Uuid, priceListId: Uuid, price: Price): ApiResult<Unit> =
        supabase.upsertRows(
            "price",
            row("account_id" to owner, "commodity_id" to commodityId, "price_list_id" to priceListId, "price" to price.value),
        )
}

class PriceListService(private val supabase: SupabaseClient) {
    suspend fun save(owner: Uuid, priceListId: Uuid, name: String): ApiResult<Unit> =
        supabase.upsertRows("price_list", row("id" to priceListId, "account_id" to owner, "name" to name))
}

class QuickWordApi(private val supabase: SupabaseClient) {
    /**
     * All words are sent in one upsert request, each snake-cased by rowOf.
     */
    suspend fun save(words: List<QuickWordSave>): ApiResult<Unit> =
        supabase.upsertRows("quick_word", *words.map { rowOf(it) }.toTypedArray())

    /**
     * Unlike the deleted_at updates elsewhere, this removes the row with a DELETE filtered on id.
     */
    suspend fun delete(id: Uuid): ApiResult<Unit> =
        apiCall { supabase.from("quick_word").delete { filter { eq("id", id.toString()) } }; Unit }
}

/** Inventory reconciliations: the adjustment, and the items and packages it settles. */
class ReconciliationService(private val supabase: SupabaseClient) {
    suspend fun create(
        owner: Uuid,
        reconciliationId: Uuid,
        commodityId: Uuid,
        amount: Weight,
        adjustment: Weight,
        notes: String?,
        createdAt: Instant,
        items: List<Uuid>,
        packages: List<Uuid>,
        createdBy: Uuid?,
    ): ApiResult<Unit> {
        // The reconciliation row is written before any item or package is linked to it. If this
        // write is not a Success, nothing is linked and that result is returned.
        val created = supabase.upsertRows(
            "inventory_reconciliation",
            row(
                "id" to reconciliationId, "account_id" to owner, "commodity_id" to commodityId,
                "amount" to amount.value, "adjustment" to adjustment.value, "notes" to notes, "created_at" to createdAt,
                "created_by" to createdBy,
            ),
        )
        if (created !is ApiResult.Success) return created
        // Items are linked before packages, one update request per id. With 2 items and 1 package,
        // that is three updates after the create.
        for ((table, ids) in listOf("item" to items, "package" to packages)) {
            for (id in ids) {
                // The first link the server refuses (Failure or Empty) is returned at once. Later
                // ids are not written, while the reconciliation row and earlier links stay. A
                // Success with rowCount 0 counts as taken.
                supabase.updateRows(table, id, row("reconciliation_id" to reconciliationId)).refusal()?.let { return it }
            }
        }
        // Reached only when every link was taken, so the answer is the create's Success.
        return created
    }
}

class UserService(private val supabase: SupabaseClient) {
    suspend fun update(
        userId: Uuid,
        name: String,
        email: String,
        weighmasterLicense: String?,
        addRoles: Set<UserRole>,
        removeRoles: Set<UserRole>,
    ): ApiResult<UpdateResult> {
        // Name, email and license are written first. If that write is refused, no role changes are
        // sent.
        val updated = supabase.updateRows(
            "user", userId, row("name" to name, "email" to email, "weighmaster_license" to weighmasterLicense),
        )
        if (updated !is ApiResult.Success) return updated
        // Each removed role is a separate DELETE on user_role matching both user_id and the role's
        // name in role_id. The first refusal ends the method.
        for (role in removeRoles) {
            val removed = apiCall {
                supabase.from("user_role").delete {
                    filter {
                        eq("user_id", userId.toString())
                        eq("role_id", role.name)
                    }
                }
            }
            removed.refusal()?.let { return it }
        }
        // With nothing to add, the answer is the profile update, whose rowCount counts only user
        // rows.
        if (addRoles.isEmpty()) return updated
        // Each added row's id is "<userId>:<role name>", so adding a role the user already has
        // upserts onto the same row. Removals run first, so a role in both sets ends up present.
        val added = supabase.upsertRows(
            "user_role", *addRoles.map { row("id" to "$userId:${it.name}", "user_id" to userId, "role_id" to it.name) }.toTypedArray(),
        )
        // A refused add is returned. Otherwise the answer is the profile update's result.
        return added.refusal() ?: updated
    }
}

class VehicleService(private val supabase: SupabaseClient) {
    suspend fun save(vehicle: VehicleSave): ApiResult<Unit> = supabase.upsertRows("vehicle", rowOf(vehicle))

    /**
     * Filters on customer_id instead of id, so every vehicle of the old customer moves in one
     * request. rowCount is the number of vehicles moved.
     */
    suspend fun replaceCustomer(oldCustomerId: Uuid, newCustomerId: Uuid): ApiResult<UpdateResult> =
        supabase.updateRows("vehicle", oldCustomerId, row("customer_id" to newCustomerId), "customer_id")
}

/** Cash movements of till sessions. */
class TillMovementService(private val supabase: SupabaseClient) {
    /**
     * The cashier is stored in user_id. A null ticketId or note is written as JSON null.
     */
    suspend fun record(
        owner: Uuid,
        movementId: Uuid,
        sessionId: Uuid,
        cashierId: Uuid,
        type: TillMovementType,
        amount: Long,
        ticketId: Uuid?,
        note: String?,
        createdAt: Instant,
    ): ApiResult<Unit> = supabase.upsertRows(
        "till_movement",
        row(
            "id" to movementId, "account_id" to owner, "session_id" to sessionId, "user_id" to cashierId,
            "type" to type, "amount" to amount, "ticket_id" to ticketId, "note" to note, "created_at" to createdAt,
        ),
    )
}

/** Audit events raised on tickets, and their resolution. */
class TicketAuditService(private val supabase: SupabaseClient) {
    /**
     * Every audit is created with resolved false. Only resolve below sets it to true.
     */
    suspend fun create(
        id: Uuid,
        accountId: Uuid,
        ticketId: Uuid,
        reason: AuditReason,
        note: String?,
        createdAt: Instant,
        createdBy: Uuid,
    ): ApiResult<Unit> = supabase.upsertRows(
        "ticket_audit",
        row(
            "id" to id, "account_id" to accountId, "ticket_id" to ticketId, "reason" to reason, "note" to note,
            "resolved" to false, "created_at" to createdAt, "created_by" to createdBy,
        ),
    )

    /**
     * Writes the flag, who resolved it and when in one request, so the three columns change
     * together.
     */
    suspend fun resolve(id: Uuid, resolvedBy: Uuid, resolvedAt: Instant): ApiResult<UpdateResult> =
        supabase.updateRows("ticket_audit", id, row("resolved" to true, "resolved_by" to resolvedBy, "resolved_at" to resolvedAt))
}
