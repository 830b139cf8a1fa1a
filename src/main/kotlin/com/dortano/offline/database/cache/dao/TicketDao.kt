/*
 * Room DAO for the ticket table that reads, pages, observes and edits tickets, mostly with fixed
 * generated queries. The exception is searchTickets: it builds a WHERE clause from optional
 * filters, then binds the values in the same order into a RoomRawQuery, and hands it to
 * pageByQuery to get a PagingSource. Query methods returning TicketWithDetails are marked
 * @Transaction so each ticket row and its related rows load in one transaction. Deletion is soft:
 * softDelete and restore set and clear matching marker columns, transfer runs the pair atomically,
 * and purge removes a row only once it is marked deleted.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import androidx.room3.Transaction
import androidx.room3.Upsert
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketSort
import com.dortano.core.model.TicketStatus
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.cache.model.TicketWithDetails
import com.dortano.offline.database.converter.TypeConverters
import io.fluidsonic.currency.Currency
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Ticket ids, account ids and location ids are passed as Uuid, except in insertTicket, which takes
 * model id types for the account and ticket.
 */
@Dao
interface TicketDao {
    /**
     * Has no ORDER BY, so list order is whatever SQLite returns.
     */
    @Transaction
    @Query("SELECT * FROM ticket WHERE account_id = :accountId")
    fun observeTickets(accountId: Uuid): Flow<List<TicketWithDetails>>

    /**
     * observeTicket, getTicket and getTicketDetails share one query and differ only in return
     * shape and nullability.
     */
    @Transaction
    @Query("SELECT * FROM ticket WHERE id = :ticketId")
    fun observeTicket(ticketId: Uuid): Flow<TicketWithDetails>

    @Transaction
    @Query("SELECT * FROM ticket WHERE id = :ticketId")
    suspend fun getTicket(ticketId: Uuid): TicketWithDetails

    /**
     * Nullable variant for callers that must handle a ticket id with no row.
     */
    @Transaction
    @Query("SELECT * FROM ticket WHERE id = :ticketId")
    suspend fun getTicketDetails(ticketId: Uuid): TicketWithDetails?

    @Query(
        "SELECT * FROM ticket " +
            "WHERE account_id = :accountId " +
            "AND created_at BETWEEN :from AND :to " +
            "ORDER BY created_at DESC, id DESC",
    )
    /**
     * BETWEEN includes both ends; ordering by id after created_at gives tickets with equal
     * timestamps a fixed order.
     */
    @Transaction
    suspend fun getTicketsBetween(
        accountId: Uuid,
        from: Instant,
        to: Instant,
    ): List<TicketWithDetails>

    /**
     * Inserts rows whose primary key is new and updates rows whose key already exists.
     */
    @Upsert
    suspend fun upsertTickets(entities: List<TicketEntity>)

    /**
     * Removes the row outright, unlike softDelete, which only marks it.
     */
    @Query("DELETE FROM ticket WHERE id = :ticketId")
    suspend fun deleteTicket(ticketId: Uuid)

    /**
     * Unlike the other single-column updates here, this leaves modified_at unchanged.
     */
    @Query("UPDATE ticket SET serial_number = :serialNumber WHERE id = :ticketId")
    suspend fun updateSerialNumber(ticketId: Uuid, serialNumber: Int)

    /**
     * Declaring TicketEntity as observed lets Room invalidate the returned PagingSource when the
     * ticket table changes, which a raw query cannot infer on its own.
     */
    @Transaction
    @RawQuery(observedEntities = [TicketEntity::class])
    fun pageByQuery(query: RoomRawQuery): PagingSource<Int, TicketWithDetails>

    /**
     * All search words must match (groups are joined with AND), but each word may match any one of
     * seven columns. For example, "bolt 42" yields two groups and 14 placeholders after the
     * account id. For "42", both serial-number slots get 42. For "bolt", they get NULL, so only
     * the LIKE branches can match. The SQL text and the binding lambda below must stay in step:
     * adding a condition means adding its bind at the same position.
     */
    fun searchTickets(
        accountId: Uuid,
        locationId: Uuid?,
        arguments: TicketSearchArguments,
    ): PagingSource<Int, TicketWithDetails> {
        // Converts ids, statuses and instants to the same string forms used when those columns are
        // written.
        val converters = TypeConverters()
        // Blank or empty text gives no words, and so no text condition.
        val searchTerms = splitWords(arguments.text)

        // The order of conditions here is the order of placeholders, and it must match the bind
        // order in the statement lambda.
        val conditions = buildList {
            // Each group holds exactly seven placeholders, bound per word in the same order below.
            repeat(searchTerms.size) {
                add(
                    "(ticket.description LIKE ? ESCAPE '\\'\n" +
                        "                    OR ticket.serial_number = ?\n" +
                        "                    OR ticket.tentative_serial_number = ?\n" +
                        "                    OR customer.given_names LIKE ? ESCAPE '\\'\n" +
                        "                    OR customer.family_name LIKE ? ESCAPE '\\'\n" +
                        "                    OR commodity.name LIKE ? ESCAPE '\\'\n" +
                        "                    OR commodity.button_name LIKE ? ESCAPE '\\'\n" +
                        "                    )",
                )
            }

            if (arguments.status != null) {
                add("ticket.status = ?")
            }

            // Here and for maxTicketAmount, total is the alias from totalSelect, which is added
            // whenever either bound is set; this relies on SQLite accepting a result-column alias
            // in WHERE.
            if (arguments.minTicketAmount != null) {
                add("total >= ?")
            }

            if (arguments.maxTicketAmount != null) {
                add("total <= ?")
            }

            // Inclusive lower bound at the start of startDate.
            if (arguments.startDate != null) {
                add("ticket.created_at >= ?")
            }

            // Exclusive bound: the value bound is the start of the following day, so the whole
            // endDate day is included.
            if (arguments.endDate != null) {
                add("ticket.created_at < ?")
            }

            // This and the later item filters test individual joined item rows, so a ticket
            // matches if any one of its items does; DISTINCT then collapses the duplicates.
            if (arguments.commodityId != null) {
                add("item.commodity_id = ?")
            }

            if (arguments.categoryId != null) {
                add("commodity.category_id = ?")
            }

            // COALESCE makes a ticket with no items (NULL columns from the LEFT JOIN) count as
            // gross 0, so with maxGross 100 an item-less ticket still passes.
            if (arguments.minGross != null) {
                add("COALESCE(item.gross, 0) >= ?")
            }

            if (arguments.maxGross != null) {
                add("COALESCE(item.gross, 0) <= ?")
            }

            // Net per item is gross minus tare, with NULL read as 0: gross 500 and tare 120 gives
            // 380.
            if (arguments.minNet != null) {
                add("COALESCE(item.gross, 0) - COALESCE(item.tare, 0) >= ?")
            }

            if (arguments.maxNet != null) {
                add("COALESCE(item.gross,0) - COALESCE(item.tare,0) <= ?")
            }

            if (arguments.minAmount != null) {
                add("item.amount >= ?")
            }

            if (arguments.maxAmount != null) {
                add("item.amount <= ?")
            }

            // Location is the last condition, matching the last bind.
            if (locationId != null) {
                add("ticket.location_id = ?")
            }
        }

        // The account filter is always the first condition and first placeholder, so every result
        // is limited to the account.
        val whereClause = buildString {
            append("WHERE ticket.account_id = ?")

            // With no filters the clause is just the account condition.
            if (conditions.isNotEmpty()) {
                append(" AND ")
                conditions.joinTo(this, " AND ")
            }
        }

        // The total column is needed both for sorting by total and for filtering on the ticket total.
        val totalSelect = if (
            arguments.sortBy == TicketSort.TOTAL_HIGHEST || arguments.sortBy == TicketSort.TOTAL_LOWEST ||
            arguments.minTicketAmount != null || arguments.maxTicketAmount != null
        ) {
            ", COALESCE((\n" +
                "    SELECT SUM(item.amount)\n" +
                "    FROM item\n" +
                "    WHERE item.ticket_id = ticket.id\n" +
                "), 0) AS total"
        } else {
            ""
        }

        // The when covers every TicketSort value, so a new sort value will not compile until it
        // gets a branch here.
        val orderByClause = when (arguments.sortBy) {
            TicketSort.DATE_NEWEST -> "ticket.created_at DESC, ticket.id DESC"
            TicketSort.DATE_OLDEST -> "ticket.created_at ASC, ticket.id ASC"

            // Both total sorts break ties by newest date and then id, so page order is stable when
            // totals are equal.
            TicketSort.TOTAL_HIGHEST -> "total DESC, ticket.created_at DESC, ticket.id DESC"
            TicketSort.TOTAL_LOWEST -> "total ASC, ticket.created_at DESC, ticket.id DESC"
        }

        // The joins yield one row per item and customer combination. The customer join matches the
        // driver or the vendor, so name search covers both. DISTINCT collapses these rows to one
        // per ticket, and total is constant per ticket.
        val query = RoomRawQuery(
            sql = """
            SELECT DISTINCT
                ticket.*
                $totalSelect
            FROM ticket
            LEFT JOIN item ON item.ticket_id = ticket.id
            LEFT JOIN customer ON (ticket.driver_id = customer.id OR ticket.vendor_id = customer.id)
            LEFT JOIN commodity ON commodity.id = item.commodity_id
            $whereClause
            ORDER BY $orderByClause
            """.trimIndent(),
        ) { statement ->
            // Arguments are bound in the same order as the placeholders were added above.
            val timeZone = TimeZone.currentSystemDefault()
            // SQLite placeholder indexes start at 1; each bind advances index by exactly one.
            var index = 1

            // Fills the account condition that starts the WHERE clause.
            statement.bindText(index++, accountId.toString())

            // Per word, the seven binds follow the group's column order: description, serial,
            // tentative serial, given names, family name, commodity name, button name.
            searchTerms.forEach { word ->
                val escapedWord = escapeLike(word)
                val likeWord = "%$escapedWord%"
                // Only words parsing as Int can match serial numbers: "007" gives 7, while "abc"
                // or a value beyond Int range gives null.
                val serialNumber = word.toIntOrNull()

                statement.bindText(index++, likeWord)
                if (serialNumber != null) {
                    statement.bindInt(index++, serialNumber)
                } else {
                    // Comparing a column with NULL yields NULL, so the serial branches never match
                    // for a non-numeric word while the LIKE branches still can.
                    statement.bindNull(index++)
                }
                if (serialNumber != null) {
                    statement.bindInt(index++, serialNumber)
                } else {
                    statement.bindNull(index++)
                }
                statement.bindText(index++, likeWord)
                statement.bindText(index++, likeWord)
                statement.bindText(index++, likeWord)
                statement.bindText(index++, likeWord)
            }

            // Each optional value binds only when non-null, mirroring the condition added for it
            // above.
            arguments.status
                ?.let(converters::ticketStatusToString)
                ?.let { statement.bindText(index++, it) }

            arguments.minTicketAmount
                ?.let { statement.bindLong(index++, it.value) }

            arguments.maxTicketAmount
                ?.let { statement.bindLong(index++, it.value) }

            // Midnight is taken in the device's current system time zone, so the same dates can
            // select different tickets on devices in other zones.
            arguments.startDate
                ?.atStartOfDayIn(timeZone)
                ?.let(converters::instantToString)
                ?.let { statement.bindText(index++, it) }

            // Adding one day before taking the start of day gives the exclusive upper bound; an
            // endDate of day D binds midnight of day D+1.
            arguments.endDate
                ?.plus(1, DateTimeUnit.DAY)
                ?.atStartOfDayIn(timeZone)
                ?.let(converters::instantToString)
                ?.let { statement.bindText(index++, it) }

            // Commodity and category ids are bound in their converted string form.
            arguments.commodityId
                ?.let(converters::modelIdToString)
                ?.let { statement.bindText(index++, it) }

            arguments.categoryId
                ?.let(converters::modelIdToString)
                ?.let { statement.bindText(index++, it) }

            arguments.minGross
                ?.let { statement.bindLong(index++, it.value) }

            arguments.maxGross
                ?.let { statement.bindLong(index++, it.value) }

            arguments.minNet
                ?.let { statement.bindLong(index++, it.value) }

            arguments.maxNet
                ?.let { statement.bindLong(index++, it.value) }

            arguments.minAmount
                ?.let { statement.bindLong(index++, it.value) }

            arguments.maxAmount
                ?.let { statement.bindLong(index++, it.value) }

            // The raw Uuid is wrapped in LocationId so it goes through the same converter as the
            // other model ids.
            locationId
                ?.let { converters.modelIdToString(LocationId(it)) }
                ?.let { statement.bindText(index++, it) }
        }

        // Room runs the prepared statement through the generated pageByQuery, which also handles
        // paging and invalidation.
        return pageByQuery(query)
    }

    /**
     * Tickets as they stood at the instant at: created by then, and either never deleted or
     * deleted only later.
     */
    @Transaction
    @Query(
        "SELECT * FROM ticket " +
            "WHERE account_id = :accountId AND created_at <= :at AND (deleted_at IS NULL OR deleted_at > :at) " +
            "ORDER BY created_at DESC, id DESC",
    )
    fun pageByDate(
        accountId: Uuid,
        at: Instant,
    ): PagingSource<Int, TicketWithDetails>

    /**
     * Strictly after since, with no deleted_at filter, so soft-deleted tickets are included.
     */
    @Transaction
    @Query(
        "SELECT * FROM ticket " +
            "WHERE account_id = :accountId AND created_at > :since " +
            "ORDER BY created_at DESC, id DESC",
    )
    fun pageSince(
        accountId: Uuid,
        since: Instant,
    ): PagingSource<Int, TicketWithDetails>

    @Transaction
    @Query(
        "SELECT * FROM ticket " +
            "WHERE account_id = :accountId AND status = :status " +
            "ORDER BY created_at DESC, id DESC",
    )
    fun pageByStatus(
        accountId: Uuid,
        status: TicketStatus,
    ): PagingSource<Int, TicketWithDetails>

    @Transaction
    @Query("SELECT * FROM ticket WHERE account_id = :accountId ORDER BY created_at DESC, id DESC")
    fun pageByAccount(accountId: Uuid): PagingSource<Int, TicketWithDetails>

    /**
     * Unordered list of all tickets in the status, re-emitted when Room sees the observed tables
     * change.
     */
    @Transaction
    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND status = :status")
    fun observeByStatus(
        accountId: Uuid,
        status: TicketStatus,
    ): Flow<List<TicketWithDetails>>

    /**
     * Same query as pageByAccount.
     */
    @Transaction
    @Query(
        "SELECT * FROM ticket " +
            "WHERE account_id = :accountId " +
            "ORDER BY created_at DESC, id DESC",
    )
    fun pageAll(accountId: Uuid): PagingSource<Int, TicketWithDetails>

    /**
     * Counts live tickets at instant at whose status is in statuses or equals extraStatus. An
     * empty statuses list expands to an empty IN list, which SQLite treats as false, so only
     * extraStatus counts.
     */
    @Query(
        "SELECT COUNT(*) FROM ticket " +
            "WHERE account_id = :accountId AND (status IN (:statuses) OR status = :extraStatus) " +
            "AND (deleted_at IS NULL OR deleted_at > :at)",
    )
    suspend fun countByStatuses(
        accountId: Uuid,
        statuses: List<TicketStatus>,
        extraStatus: TicketStatus,
        at: Instant,
    ): Int

    @Query(
        "UPDATE ticket SET modified_at = :at, driver_id = :driverId WHERE id = :ticketId",
    )
    suspend fun updateDriver(ticketId: Uuid, driverId: Uuid, at: Instant)

    @Query(
        "UPDATE ticket SET modified_at = :at, vendor_id = :vendorId WHERE id = :ticketId",
    )
    suspend fun updateVendor(ticketId: Uuid, vendorId: Uuid, at: Instant)

    @Query(
        "UPDATE ticket SET modified_at = :at, location_id = :locationId WHERE id = :ticketId",
    )
    suspend fun updateLocation(ticketId: Uuid, locationId: Uuid, at: Instant)

    @Query(
        "UPDATE ticket SET modified_at = :at, description = :description WHERE id = :ticketId",
    )
    suspend fun updateDescription(ticketId: Uuid, description: String, at: Instant)

    @Transaction
    @Query(
        "UPDATE ticket " +
            "SET modified_at = :at, status = :status " +
            "WHERE id = :ticketId AND status != :status",
    )
    /**
     * The status guard makes a repeat call with the current status a no-op, so modified_at is
     * unchanged.
     */
    suspend fun updateStatus(ticketId: Uuid, status: TicketStatus, at: Instant)

    /**
     * Changes only the currency and audit columns, and only on the item row matching all three of
     * account, ticket and item id; otherwise no row changes.
     */
    @Query(
        "UPDATE item " +
            "SET updated_at = :at, updated_by_user_id = :userId, currency = :currency " +
            "WHERE account_id = :accountId AND ticket_id = :ticketId AND id = :itemId",
    )
    suspend fun updateItemTotals(
        accountId: Uuid,
        ticketId: Uuid,
        itemId: Uuid,
        currency: Currency,
        at: Instant,
        userId: Uuid,
    )

    /**
     * Sets deleted_at and modified_at to the same instant and clears the restore markers, so after
     * this call only the deletion markers are set.
     */
    @Query(
        "UPDATE ticket " +
            "SET modified_at = :at, deleted_at = :at, replaced_by_ticket_id = :replacementTicketId, " +
            "restored_at = NULL, restored_from_ticket_id = NULL " +
            "WHERE id = :ticketId",
    )
    suspend fun softDelete(
        ticketId: Uuid,
        replacementTicketId: Uuid,
        at: Instant,
    )

    /**
     * Mirror of softDelete: sets the restore markers and clears the deletion markers, even on a
     * ticket that was never deleted.
     */
    @Query(
        "UPDATE ticket " +
            "SET modified_at = :at, restored_at = :at, restored_from_ticket_id = :sourceTicketId, " +
            "deleted_at = NULL, replaced_by_ticket_id = NULL " +
            "WHERE id = :ticketId",
    )
    suspend fun restore(
        ticketId: Uuid,
        sourceTicketId: Uuid,
        at: Instant,
    )

    /**
     * A row with NULL deleted_at fails the comparison, so only tickets already soft-deleted at or
     * before at are removed.
     */
    @Query("DELETE FROM ticket WHERE account_id = :accountId AND id = :ticketId AND deleted_at <= :at")
    suspend fun purge(accountId: Uuid, ticketId: Uuid, at: Instant)

    /**
     * Runs in one transaction, so the source is never left deleted without the target restored.
     * Both rows get the same instant and point at each other through replaced_by_ticket_id and
     * restored_from_ticket_id.
     */
    @Transaction
    suspend fun transfer(
        sourceTicketId: Uuid,
        targetTicketId: Uuid,
        at: Instant,
    ) {
        // The source is marked replaced by the target first; the order matters when source and
        // target ids are equal, since restore would then clear the deletion just set.
        softDelete(
            ticketId = sourceTicketId,
            replacementTicketId = targetTicketId,
            at = at,
        )

        restore(
            ticketId = targetTicketId,
            sourceTicketId = sourceTicketId,
            at = at,
        )
    }

    /**
     * A new open ticket at the location, numbered tentatively one past the location's highest
     * tentative number; [itemId] is the device the ticket is active on.
     */
    @Query(
        "INSERT INTO ticket (account_id, location_id, id, currency, status, created_at, modified_at, " +
            "active_device_id, tentative_serial_number) VALUES (:accountId, :operationId, :ticketId, :currency, " +
            "'open', :openedAt, :openedAt, :itemId, (SELECT COALESCE(MAX(tentative_serial_number), 0) + 1 " +
            "FROM ticket WHERE location_id = :operationId))",
    )
    /**
     * operationId binds location_id. Status is stored as the literal 'open', with created_at and
     * modified_at both set to openedAt. The subquery looks at the location across all accounts: if
     * the highest tentative number there is 7, the new ticket gets 8, and the first ticket at a
     * location gets 1 through COALESCE.
     */
    suspend fun insertTicket(
        accountId: AccountId,
        ticketId: TicketId,
        operationId: Uuid,
        currency: Currency,
        openedAt: Instant,
        itemId: Uuid,
    )

    /** Sets [closed] on the account's tickets in one of the [open] states; gives how many changed. */
    @Query("UPDATE ticket SET status = :closed, modified_at = :now WHERE account_id = :accountId AND status IN (:open)")
    suspend fun closeOpenTickets(accountId: Uuid, open: List<TicketStatus>, closed: TicketStatus, now: Instant): Int

    /**
     * This and setPriceList also stamp modified_at with the given instant.
     */
    @Query("UPDATE ticket SET vehicle_id = :vehicleId, modified_at = :at WHERE id = :ticketId")
    suspend fun setVehicle(ticketId: Uuid, vehicleId: Uuid, at: Instant)

    @Query("UPDATE ticket SET price_list_id = :priceListId, modified_at = :at WHERE id = :ticketId")
    suspend fun setPriceList(ticketId: Uuid, priceListId: Uuid, at: Instant)

    /** Moves every ticket of customer [from], as driver or as vendor, to customer [to]. */
    @Transaction
    suspend fun replaceCustomerOnTickets(from: Uuid, to: Uuid, at: Instant)
}
