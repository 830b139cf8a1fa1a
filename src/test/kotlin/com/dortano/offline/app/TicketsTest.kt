/*
 * Tests the offline app's ticket, item and audit repositories end to end against a StandInFixture
 * built over a per-test temporary directory. Each test signs in, edits through the repositories so
 * the local cache changes, and reads the cache back. It then calls fx.sendAll and checks the rows
 * that fx.serverRow returns, or writes server rows with fx.server and runs a sync so they come
 * back into the cache. The private helpers create tickets and priced items, read one page from a
 * paging flow, and build JSON rows for server inserts.
 */
package com.dortano.offline.app

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.paging.PagingSource
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAudit
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.offline.data.SyncResult
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TicketsTest {
    /**
     * JUnit gives each test a fresh directory, and each test builds its own fixture over it, so no
     * cached rows or queued changes carry over between tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Every ticket made by the helper uses this location, and the report queries filter on it, so
     * asking with a different random location must find nothing.
     */
    private val location = Uuid.random()
    /**
     * Used as the commodity of every item made here; the report test expects the synced commodity
     * data to name this id "Light Iron".
     */
    private val lightIron = Uuid.parse("c4f1a2b3-7e6d-4a5b-9c8d-3e2f1a0b9c01")
    /**
     * The breakdown queries in the report test are asked for this id and expect to find the
     * light-iron items, so the synced category data must group that commodity under it.
     */
    private val ferrous = Uuid.parse("0b7e5f6a-1d2c-4e3b-8a9f-2c1d0e9f8a01")

    /**
     * Loads the account's state and casts it to SyncOutcome.Success, so this throws unless
     * fx.signIn ran first for the same account; the !! fails the test if the new ticket has no
     * uuid.
     */
    private suspend fun StandInFixture.ticket(account: Uuid): Uuid =
        graph.ticketRepository.createTicket((graph.accountSource.loadState(account) as SyncOutcome.Success).value, Uuid.random(), location, Uuid.random()).uuid!!

    /** An item of 1000 lb gross, 200 tare, at 1.50 a pound: 1200.00. */
    private suspend fun StandInFixture.item(account: Uuid, ticket: Uuid): Uuid {
        // Units follow the doc comment: a Weight holds 10,000 per pound, a Price 10,000 per
        // currency unit, and a Money value is in cents. So (10,000,000 − 2,000,000) / 10,000 = 800
        // lb, and 800 × 1.50 = 1200.00, which is Money(120_000).
        val items = graph.itemRepository
        val id = items.createItem(account, ticket, lightIron, account, PricingUnit.POUND).uuid!!
        items.setPrice(account, id, Price(15_000), false)
        items.setGrossWeight(account, id, Weight(10_000_000))
        items.setTareWeight(account, id, Weight(2_000_000))
        return id
    }

    /** The first page the paged flow presents. */
    private suspend fun <T : Any> Flow<PagingData<T>>.firstPage(): List<T> = coroutineScope {
        // Presenting events is a no-op because only the snapshot of loaded items is read, not the
        // page-by-page changes a UI list would apply.
        val presenter = object : PagingDataPresenter<T>(Dispatchers.Default) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = Unit
        }
        // Starting undispatched subscribes to the update flow before the collector below can
        // deliver anything, so the first page update can't be missed.
        val updated = async(start = CoroutineStart.UNDISPATCHED) { presenter.onPagesUpdatedFlow.first() }
        // collectLatest drops the presenter's work on an older PagingData as soon as a newer one
        // is emitted.
        val collector = launch { collectLatest { presenter.collectFrom(it) } }
        // A flow that never loads a page fails the test after 20 seconds instead of hanging it.
        withTimeout(20_000) { updated.await() }
        // The collector must be cancelled before returning; otherwise coroutineScope would wait
        // for a collection that never ends.
        collector.cancelAndJoin()
        presenter.snapshot().items
    }

    @Test
    fun ticketEditsAreCachedAndReachTheServer() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val repo = fx.graph.ticketRepository
            val id = fx.ticket(account)
            // Five random ids, destructured by position; List provides component1 through
            // component5.
            val (driver, vehicle, vendor, priceList, newDriver) = List(5) { Uuid.random() }
            repo.setDriver(id, driver, account)
            repo.setVehicle(id, vehicle, account)
            repo.setItem(id, vendor, account)
            repo.setPriceList(id, priceList, account)
            repo.setDescription(id, "Copper run", account)
            repo.holdTicket(id, account)
            // Swaps driver for newDriver on every ticket of the account, which is why the cached
            // driver below is newDriver and not driver.
            repo.replaceCustomerOnTickets(driver, newDriver, account)

            val cached = fx.graph.ticketDao.getTicket(id).ticket
            assertEquals(listOf(TicketStatus.HELD, newDriver, vendor, "Copper run"), listOf(cached.status, cached.driverId?.uuid, cached.vendorId?.uuid, cached.description))
            // The tentative serial number is expected to be 1 because this is the first ticket in
            // the fresh fixture.
            assertEquals(1, cached.tentativeSerialNumber)
            fx.sendAll(account)
            val row = fx.serverRow("ticket", id)
            // Location and currency were never set by the test; the server row gets them from
            // ticket creation, with currency expected to be "USD".
            assertEquals(
                listOf("held", newDriver.toString(), vehicle.toString(), vendor.toString(), priceList.toString(), "Copper run", location.toString(), "USD"),
                listOf("status", "driver_id", "vehicle_id", "vendor_id", "price_list_id", "description", "location_id", "currency").map { row.text(it) },
            )
        }
    }

    @Test
    fun payingVoidingAndDeletingReachTheServer() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val repo = fx.graph.ticketRepository
            // Only the ticket that gets deleted carries an item, so the deletion's effect on items
            // can be checked.
            val (paid, voided, deleted) = List(3) { fx.ticket(account) }
            val item = fx.item(account, deleted)
            repo.payTicket(paid, account)
            repo.voidTicket(voided, account)
            repo.deleteTicket(deleted, account)

            assertEquals(TicketStatus.PAID, repo.getTicket(paid).status)
            // Voiding and deleting both remove the ticket from the local details query, while a
            // paid ticket stays readable.
            assertNull(fx.graph.ticketDao.getTicketDetails(voided))
            assertNull(fx.graph.ticketDao.getTicketDetails(deleted))
            assertTrue(fx.graph.itemDao.findByTicket(deleted).isEmpty())
            fx.sendAll(account)
            // The assertions expect the deleted ticket's server status to stay "open" while its
            // item gets a deleted_at, and the voided ticket's status to read "voided".
            assertEquals(listOf("paid", "voided", "open"), listOf(paid, voided, deleted).map { fx.serverRow("ticket", it).text("status") })
            assertTrue(fx.serverRow("item", item).text("deleted_at") != null)
        }
    }

    @Test
    fun openAndHeldTicketsCloseAndSentOnesKeepTheirNumberAndAmount() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val repo = fx.graph.ticketRepository
            val (open, held) = List(2) { fx.ticket(account) }
            // Only the open ticket has an item; the held one is empty, yet both are expected to
            // close.
            fx.item(account, open)
            repo.holdTicket(held, account)
            repo.closeOpenTickets(account, account)

            assertEquals(listOf(TicketStatus.CLOSED, TicketStatus.CLOSED), listOf(open, held).map { repo.getTicket(it).status })
            fx.sendAll(account)
            assertEquals(listOf("closed", "closed"), listOf(open, held).map { fx.serverRow("ticket", it).text("status") })
            // Both feeds are pulled back after sending, and the checks below expect the cached
            // ticket to keep its serial number and device id, and the item to keep its 1200.00
            // amount, after the sync.
            assertEquals(SyncResult.Success, fx.graph.ticketSync.syncAccount(account))
            assertEquals(SyncResult.Success, fx.graph.itemSync.syncAccount(account))
            val cached = fx.graph.ticketDao.getTicket(open).ticket
            assertEquals(listOf<Any?>(1, true), listOf(cached.tentativeSerialNumber, cached.activeDeviceId != null))
            assertEquals(Money(120_000), fx.graph.itemDao.findByTicket(open).single().amount)
        }
    }

    @Test
    fun ticketsAreFoundObservedPagedAndRefreshed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val repo = fx.graph.ticketRepository
            // Taken before the tickets exist, so both fall inside the since and between windows
            // below.
            val start = Clock.System.now()
            val (open, held) = List(2) { fx.ticket(account) }
            fx.item(account, open)
            repo.setDescription(held, "Brass from the yard", account)
            repo.holdTicket(held, account)

            assertEquals(1, repo.observeTicket(open).first().items.size)
            assertEquals(Money(120_000), repo.getTicket(open).items.single().amount)
            // The lowercase search text finds the description "Brass from the yard", so the match
            // is expected to ignore case.
            assertEquals(listOf(held), repo.searchTickets(account, null, TicketSearchArguments(text = "brass"), 10).firstPage().map { it.id.uuid })
            assertEquals(setOf(open, held), repo.pageTickets(account, 10).firstPage().map { it.id.uuid }.toSet())
            assertEquals(2, repo.pageTicketsForAccount(account, 10).firstPage().size)
            assertEquals(setOf(open, held), fx.graph.ticketDao.observeTickets(account).first().map { it.ticket.id.uuid }.toSet())
            assertEquals(2, repo.pageTicketsSince(account, start, 10).firstPage().size)
            assertEquals(listOf(held), repo.pageTicketsByStatus(account, TicketStatus.HELD, 10).firstPage().map { it.id.uuid })
            assertEquals(listOf(open), repo.observeTicketsByStatus(account, TicketStatus.OPEN).first().map { it.id.uuid })
            assertEquals(2, repo.listTicketsBetween(account, start, Clock.System.now()).size)
            // A window that ends an hour before start holds none of the tickets.
            assertTrue(repo.listTicketsBetween(account, start - 2.hours, start - 1.hours).isEmpty())

            // A ticket only the server has is fetched with its items.
            val remote = Uuid.random()
            // Written straight to the server, so the local cache knows nothing of this ticket
            // until refreshTicket pulls it.
            fx.server.insert("ticket", row("id" to remote, "account_id" to account, "location_id" to location, "currency" to "USD", "status" to "open", "created_at" to start))
            // Numbers are sent as JSON numbers: a gross of 10,000 is 1 lb and a price of 50,000 is
            // 5.00, so the fetched item's amount is 1 lb × 5.00 = Money(500).
            fx.server.insert("item", row("id" to Uuid.random(), "account_id" to account, "ticket_id" to remote, "created_at" to start, "created_by" to account, "pricing_unit" to "lb", "gross" to 10_000, "price" to 50_000, "item_type" to "COMMODITY", "is_manual_price" to false))
            assertTrue(repo.refreshTicket(remote, account))
            assertEquals(Money(500), repo.getTicket(remote).items.single().amount)
            // An id the server doesn't have gives false instead of throwing.
            assertFalse(repo.refreshTicket(Uuid.random(), account))

            // Read back toward the top, a page ends where the page after it starts; a change to a
            // table that tickets are read with makes the pages stale.
            val source = fx.graph.ticketDao.pageByAccount(account)
            // A refresh from no key with load size 3 returns all three tickets: open, held and the
            // fetched remote one.
            val all = (source.load(PagingSource.LoadParams.Refresh(null, 3, false)) as PagingSource.LoadResult.Page).data
            // Keys act as positions: a refresh at key 2 reports two items before it, and its
            // prevKey leads back to position 1.
            val last = source.load(PagingSource.LoadParams.Refresh(2, 3, false)) as PagingSource.LoadResult.Page
            val before = source.load(PagingSource.LoadParams.Prepend(last.prevKey!!, 1, false)) as PagingSource.LoadResult.Page
            // The one-item prepend must be the same ticket the full load showed at index 1, so the
            // pages join without gap or overlap.
            assertEquals(listOf(2, all[1].ticket.id), listOf(last.itemsBefore, before.data.single().ticket.id))
            // Commodity sync writes a table that tickets are read with, and the loop polls every
            // 10 ms, up to 5 seconds, until the source reports itself invalid.
            fx.graph.commoditySync.syncAccount(account)
            withTimeout(5_000) { while (!source.invalid) delay(10) }
        }
    }

    @Test
    fun aSearchFiltersByStatusAndTicketAmount() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val repo = fx.graph.ticketRepository
            val (priced, empty, heldPriced) = List(3) { fx.ticket(account) }
            fx.item(account, priced)
            fx.item(account, heldPriced)
            repo.holdTicket(heldPriced, account)

            // A minimum of Money(1_000), that is 10.00, keeps the 1200.00 open ticket. It drops
            // the empty ticket, and the held ticket fails the status filter despite its amount.
            val found = repo.searchTickets(account, null, TicketSearchArguments(status = TicketStatus.OPEN, minTicketAmount = Money(1_000)), 10)
            assertEquals(listOf(priced), found.firstPage().map { it.id.uuid })
            // A maximum of zero keeps only the ticket with no items, so an item-less ticket counts
            // as an amount of zero.
            val cheap = repo.searchTickets(account, null, TicketSearchArguments(status = TicketStatus.OPEN, maxTicketAmount = Money(0)), 10)
            assertEquals(listOf(empty), cheap.firstPage().map { it.id.uuid })
        }
    }

    @Test
    fun auditsAreRaisedResolvedObservedAndFed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val audits = fx.graph.ticketAuditRepository
            val ticket = fx.ticket(account)
            val user = Uuid.parse(fx.user.id)
            val audit = TicketAudit(
                TicketAuditId(Uuid.random()), AccountId(account), TicketId(ticket), AuditReason.PRICE_OVERRIDE, "Price typed by hand",
                false, null, null, UserId(user), Clock.System.now(),
            )
            // The audit is created for the signed-in user, whose id is also the audit's creator.
            audits.createAudit(audit, user)

            assertEquals(listOf(audit), audits.fetchAudits(ticket))
            // The summary feed is keyed by account and lists the audit's ticket.
            assertEquals(listOf(ticket), fx.graph.ticketAuditDao.observeAuditSummaries(AccountId(account)).first().map { it.entity.ticketId.uuid })
            // Resolving sets the resolved flag and the resolver; both the observed view and
            // fetchAudits are checked to agree on it.
            audits.resolveAudit(audit.id.uuid!!, user)
            val observed = audits.observeAudits(ticket).first().single()
            assertEquals(listOf<Any?>(true, user, 1, "open"), listOf(observed.ticket.resolved, observed.ticket.resolvedBy?.uuid, observed.totalActual, observed.highestInsurance?.toString()))
            assertEquals(listOf(true), audits.fetchAudits(ticket).map { it.resolved })
            fx.sendAll(account)
            val sent = fx.serverRow("ticket_audit", audit.id.uuid!!)
            assertEquals(listOf("PRICE_OVERRIDE", "true", user.toString()), listOf(sent.text("reason"), sent.text("resolved"), sent.text("resolved_by")))

            val other = fx.ticket(account)
            // An unresolved audit that only the server has, on a second ticket; booleans pass
            // through row as the string "false".
            fx.server.insert("ticket_audit", row("id" to Uuid.random(), "account_id" to account, "ticket_id" to other, "reason" to "WEIGHT_OVERRIDE", "resolved" to false, "created_by" to user, "created_at" to Clock.System.now()))
            assertEquals(SyncResult.Success, fx.graph.ticketAuditSync.syncAccount(account))
            assertEquals(listOf(AuditReason.WEIGHT_OVERRIDE), audits.fetchAudits(other).map { it.auditReason })
            // After the audit sync, the locally resolved audit is still resolved, so the pull
            // doesn't undo it.
            assertEquals(listOf(true), audits.fetchAudits(ticket).map { it.resolved })
        }
    }

    @Test
    fun itemEditsAreCachedAndReachTheServerAndServerItemsArriveThroughTheirFeeds() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val items = fx.graph.itemRepository
            val (first, second) = List(2) { fx.ticket(account) }
            val id = items.createItem(account, first, lightIron, account, PricingUnit.POUND).uuid!!
            // A rounding adjustment is stored as its own row for the ticket, found again by the
            // query below and deleted at the end of the edits.
            items.createRoundingAdjustment(account, first, account, -3)
            val rounding = fx.graph.itemDao.getRoundingAdjustmentsForTicket(first).single().id.uuid!!
            val other = Uuid.random()
            items.setCommodity(account, id, other)
            items.setPricingUnit(account, id, PricingUnit.KILOGRAM)
            items.setGrossWeight(account, id, Weight(10_000_000))
            items.setTareWeight(account, id, Weight(1_000_000))
            items.setDeductionWeight(account, id, Weight(500_000))
            // Percentages hold 10,000 per percent, so 100,000 is 10%.
            items.setContamination(account, id, Percentage(100_000))
            items.setPrice(account, id, Price(20_000), true)
            items.setNotes(account, id, "Wet")
            // Moves the item to the second ticket, so it is observed under second and the server
            // row carries second as ticket_id.
            items.setTicket(account, id, second)
            items.deleteItem(account, rounding)

            val item = items.observeItems(second).first().single()
            assertEquals(listOf<Any?>(other, Weight(10_000_000), Weight(1_000_000), Weight(500_000), Price(20_000), true, "Wet", PricingUnit.KILOGRAM),
                listOf(item.commodityAccountId?.uuid, item.gross, item.tare, item.net, item.price, item.isManualPrice, item.notes, item.priceUnit))
            // The weight feed reports the gross weight.
            assertEquals(Weight(10_000_000), items.observeWeight(id).first())
            assertEquals(item, items.getItem(id))
            assertNull(items.getItem(rounding))
            fx.sendAll(account)
            val row = fx.serverRow("item", id)
            // The server stores the raw scaled numbers, and the pricing unit as "kg", not the enum
            // name.
            assertEquals(listOf("10000000", "1000000", "500000", "100000", "20000", "true", "Wet", "kg", second.toString(), other.toString()),
                listOf("gross", "tare", "deduction", "contamination", "price", "is_manual_price", "notes", "pricing_unit", "ticket_id", "commodity_id").map { row.text(it) })
            assertTrue(fx.serverRow("item", rounding).text("deleted_at") != null)

            // Rows written on the server: a new ticket with an item, and the first item deleted.
            val remoteTicket = Uuid.random()
            val remoteItem = Uuid.random()
            fx.server.insert("ticket", row("id" to remoteTicket, "account_id" to account, "location_id" to location, "currency" to "USD", "status" to "paid", "created_at" to Clock.System.now()))
            fx.server.insert("item", row("id" to remoteItem, "account_id" to account, "ticket_id" to remoteTicket, "created_at" to Clock.System.now(), "created_by" to account, "pricing_unit" to "lb", "gross" to 40_000, "item_type" to "COMMODITY", "is_manual_price" to false))
            // Marks the first item deleted on the server only; the item sync below must then
            // remove it from the cache.
            fx.server.update("item", id.toString(), row("deleted_at" to Clock.System.now()))
            assertEquals(SyncResult.Success, fx.graph.ticketSync.syncAccount(account))
            // Run after the ticket sync, so the remote ticket is cached when its item arrives.
            assertEquals(SyncResult.Success, fx.graph.itemSync.syncAccount(account))
            assertEquals(TicketStatus.PAID, fx.graph.ticketRepository.getTicket(remoteTicket).status)
            assertEquals(Weight(40_000), items.getItem(remoteItem)?.gross)
            assertNull(items.getItem(id))
        }
    }

    @Test
    fun anItemsAmountFollowsItsWeightsContaminationPriceAndUnit() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val items = fx.graph.itemRepository
            val id = fx.item(account, fx.ticket(account))
            // Amount = (gross − tare − deduction), less the contamination share, converted to the
            // pricing unit, times the price, rounded to the nearest cent. For example, 675 lb is
            // 0.3375 t, and 0.3375 × 1.50 = 0.50625, which rounds to 51. Likewise 266.625 rounds
            // to 267, 280.125 to 280 and 311.25 to 311.
            suspend fun amount() = items.getItem(id)!!.amount.value

            assertEquals(120_000, amount()) // (1000 - 200) lb at 1.50
            items.setDeductionWeight(account, id, Weight(500_000))
            // Deduction is taken off before contamination: 50 lb off 800 lb leaves 750, and 750 ×
            // 1.50 = 1125.00.
            assertEquals(112_500, amount()) // 750 lb
            items.setContamination(account, id, Percentage(100_000))
            assertEquals(101_250, amount()) // 10% off: 675 lb
            items.setPricingUnit(account, id, PricingUnit.TON)
            assertEquals(51, amount()) // 0.3375 t at 1.50
            items.setGrossWeight(account, id, Weight(42_000_000))
            assertEquals(267, amount()) // (4200 - 200 - 50) lb less 10%: 1.7775 t
            items.setTareWeight(account, id, Weight(0))
            assertEquals(280, amount()) // 3735 lb: 1.8675 t
            items.setContamination(account, id, null)
            assertEquals(311, amount()) // 4150 lb: 2.075 t
        }
    }

    @Test
    fun anOutOfRangeWeightOrPriceIsRefusedWithoutAWrite() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val items = fx.graph.itemRepository
            val id = fx.item(account, fx.ticket(account))
            // The queue size is read first so the final check can show that none of the refused
            // setters queued a change.
            val queued = fx.graph.changeRepository.observeChanges(account).first().size

            assertFailsWith<IllegalArgumentException> { items.setGrossWeight(account, id, Weight(1_000_000_000_000_000)) }
            assertFailsWith<IllegalArgumentException> { items.setDeductionWeight(account, id, Weight(-1_000_000_000_000_000)) }
            assertFailsWith<IllegalArgumentException> { items.setPrice(account, id, Price(10_000_000_000_000), false) }
            // At 10,000 per percent, 1,000,001 is just over 100% and must be refused.
            assertFailsWith<IllegalArgumentException> { items.setContamination(account, id, Percentage(1_000_001)) }
            val item = items.getItem(id)!!
            // Every field still holds what the item helper set; deduction and contamination were
            // never set, so they stay null.
            assertEquals(listOf<Any?>(Weight(10_000_000), null, Price(15_000), null), listOf(item.gross, item.net, item.price, item.contamination))
            assertEquals(queued, fx.graph.changeRepository.observeChanges(account).first().size)
        }
    }

    @Test
    fun itemReportsAddUpTheCachedItems() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            // Category and commodity data are pulled first so the reports can name Light Iron and
            // group it under ferrous.
            fx.graph.categorySync.syncAccount(account)
            fx.graph.commoditySync.syncAccount(account)
            val items = fx.graph.itemRepository
            val start = Clock.System.now() - 1.hours
            val (kept, voided) = List(2) { fx.ticket(account) }
            fx.item(account, kept)
            fx.item(account, kept)
            fx.item(account, voided)
            // The voided ticket's item must be left out of every report below.
            fx.graph.ticketRepository.voidTicket(voided, account)
            val end = Clock.System.now() + 1.hours
            val now = Clock.System.now().toString()
            // Instant.toString is ISO-8601 in UTC, so characters 0–4 are the year and 5–7 the
            // month the summary should report.
            val month = now.substring(5, 7).toInt()
            val year = now.substring(0, 4).toInt()

            // Two 1200.00 items on the kept ticket sum to 2400.00 (240,000 cents), and their 800
            // lb nets sum to 1600 lb, that is 16,000,000.
            assertEquals(listOf(240_000L), items.getCommoditySummaries(account, start, end, location).map { it.amount.value })
            assertEquals(listOf(Triple(year, month, 16_000_000L)), items.getTicketSummaries(account, start, end, location).map { Triple(it.year, it.month, it.weight.value) })
            assertEquals(listOf(240_000L), items.getCommodityDetails(lightIron, start, end, location).map { it.amount.value })
            assertEquals(listOf(16_000_000L), items.getTicketDetails(lightIron, start, end, location).map { it.weight.value })
            assertEquals(listOf(240_000L), items.getCommodityBreakdown(ferrous, start, end, location).map { it.amount.value })
            assertEquals(listOf(16_000_000L), items.getTicketBreakdown(ferrous, start, end, location).map { it.weight.value })
            val totals = items.getCommodityTotals(account, start, end, location).single()
            assertEquals(listOf<Any>(Money(240_000), Weight(16_000_000)), listOf(totals.amount, totals.weight))
            assertEquals(lightIron.toString() to "Light Iron", totals.commodityId to totals.commodityName)
            assertTrue(items.getCommoditySummaries(account, start, end, Uuid.random()).isEmpty())
        }
    }

    /**
     * Numbers stay JSON numbers; everything else, including Uuid, Instant and Boolean values, is
     * sent as its toString text.
     */
    private fun row(vararg columns: Pair<String, Any>): JsonObject =
        JsonObject(columns.associate { (name, value) -> name to if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString()) })
}
