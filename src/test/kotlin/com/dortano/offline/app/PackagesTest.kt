package com.dortano.offline.app

import androidx.room3.useWriterConnection
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.Item
import io.fluidsonic.currency.Currency
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentSave
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.packages.toPackageItem
import com.dortano.offline.database.cache.model.ItemEntity
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Packages, payments, inventory reconciliation and shipments, through the start's graph. */
class PackagesTest {
    @TempDir
    lateinit var dir: File

    /**
     * After the commodity feed runs, lightIron reads back with the name Light Iron and the pound
     * as its unit.
     */
    private val lightIron = Uuid.parse("c4f1a2b3-7e6d-4a5b-9c8d-3e2f1a0b9c01")
    private val seededShipment = Uuid.parse("5d6e7f80-1a2b-4c3d-9e8f-7a6b5c4d3e01")
    private val seededPackage = Uuid.parse("9a1b2c3d-4e5f-4a6b-8c7d-5e4f3a2b1c01")

    /**
     * Lists the types of the account's queued changes at this moment, in queue order.
     */
    private suspend fun StandInFixture.queued(account: Uuid) = graph.changeRepository.observeChanges(account).first().map { it.type }

    /** Writes a row of a table whose DAO belongs to another part (tickets, carriers, buyers). */
    private suspend fun StandInFixture.cacheRow(table: String, vararg columns: Pair<String, String>) {
        // The table name is backticked and each column gets a ? placeholder. Values are bound as
        // text in column order, from index 1; column names are inserted as given.
        val sql = "INSERT INTO `$table` (${columns.joinToString { it.first }}) VALUES (${columns.joinToString { "?" }})"
        graph.cacheDatabase.useWriterConnection { connection ->
            connection.usePrepared(sql) { statement ->
                columns.forEachIndexed { i, (_, value) -> statement.bindText(i + 1, value) }
                statement.step()
            }
        }
    }

    /**
     * Fills the columns a ticket row needs, with currency and status as plain text and a random
     * location.
     */
    private suspend fun StandInFixture.cacheTicket(account: Uuid, ticket: Uuid) = cacheRow(
        "ticket", "id" to ticket.toString(), "account_id" to account.toString(), "location_id" to Uuid.random().toString(),
        "currency" to "USD", "status" to "open", "created_at" to Clock.System.now().toString(),
        "modified_at" to Clock.System.now().toString(),
    )

    @Test
    fun packagesAreEditedInTheCacheSentAndFedBack() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val packages = fx.graph.packageRepository
            // The commodity feed must run first, so that lightIron is in the cache for the
            // commodity name and unit read below.
            assertEquals(SyncResult.Success, fx.graph.commoditySync.syncAccount(account))

            val parent = packages.createPackage(account, account, null, UnitOfMeasure.KILOGRAM)
            packages.setPackageCommodity(account, parent, lightIron)
            // A package made under a parent takes the unit of the parent's commodity.
            val child = packages.createPackage(account, account, parent, UnitOfMeasure.KILOGRAM)
            packages.setPackageCommodity(account, child, lightIron)
            packages.setPackageGross(account, child, Weight(1_200_000))
            packages.setPackageTare(account, child, Weight(200_000))
            packages.setPackageNotes(account, child, "Two bales")
            packages.setPackageStatus(account, child, PackageStatus.READY)
            packages.setPackageType(account, child, PackageType.BALE)
            packages.setPackageBol(account, child, seededShipment)

            val made = packages.observePackage(child.uuid!!).first()!!
            // The child was created with KILOGRAM but reads back POUND.
            assertEquals(UnitOfMeasure.POUND, made.unitOfMeasure)
            assertEquals(listOf("Light Iron", "Two bales"), listOf(made.commodityName, made.notes))
            assertEquals(PackageType.BALE to seededShipment, made.packageType to made.shipmentId?.uuid)
            // Both packages set to lightIron are linked to it.
            assertEquals(setOf(parent, child), packages.observeLinkedPackages(lightIron).first().map { it.id }.toSet())

            // Deleting removes the package from the cache at once and queues DeletePackage last.
            packages.deletePackage(account, parent)
            assertNull(packages.observePackage(parent.uuid!!).first())
            // One queued change per call, in call order, 11 in all.
            assertEquals(
                listOf("CreatePackage", "SetPackageCommodity", "CreatePackage") +
                    listOf("Commodity", "Gross", "Tare", "Notes", "Status", "Type", "Bol").map { "SetPackage$it" } + "DeletePackage",
                fx.queued(account),
            )

            fx.sendAll(account)
            val sent = fx.serverRow("package", child.uuid!!)
            // Status goes out in lower case, while unit and package type keep their enum names.
            // created_by is account because account was passed as the creating user.
            assertEquals(
                listOf("POUND", "1200000", "200000", "Two bales", "ready", "BALE", seededShipment.toString(), lightIron.toString(), account.toString()),
                listOf("unit_of_measure", "gross", "tare", "notes", "status", "package_type", "shipment_id", "commodity_id", "created_by").map { sent.text(it) },
            )
            // The deleted parent stays on the server with deleted_at set.
            assertTrue(fx.serverRow("package", parent.uuid!!).text("deleted_at") != null)

            // The feed brings the account's packages back into the cache, and the server's deletions.
            fx.graph.packageDao.deleteById(child.uuid!!)
            // The child was deleted from the cache only, so this feed run shows it being restored
            // from its server row.
            assertEquals(SyncResult.Success, fx.graph.packageFeed.syncAccount(account))
            assertEquals("Two bales", packages.observePackage(child.uuid!!).first()?.notes)
            // The seeded package arrives with the feed, with status READY.
            assertEquals(PackageStatus.READY, packages.observePackage(seededPackage).first()?.status)
            // Marking the seeded package deleted on the server makes the next feed run remove it
            // from the cache.
            fx.server.update("package", seededPackage.toString(), JsonObject(mapOf("deleted_at" to JsonPrimitive(Clock.System.now().toString()))))
            assertEquals(SyncResult.Success, fx.graph.packageFeed.syncAccount(account))
            assertNull(packages.observePackage(seededPackage).first())
            // The parent stays gone, since its server row carries deleted_at.
            assertNull(packages.observePackage(parent.uuid!!).first())
        }
    }

    @Test
    fun aPackageReadsBackItsOwnWeightsItsChildrenAndTheFilteredList() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val packages = fx.graph.packageRepository
            val parent = packages.createPackage(account, account, null, UnitOfMeasure.POUND)
            // Creates two children of parent; of the three packages, only parent and child get
            // lightIron below.
            val (child, other) = List(2) { packages.createPackage(account, account, parent, UnitOfMeasure.POUND) }
            packages.setPackageCommodity(account, parent, lightIron)
            packages.setPackageCommodity(account, child, lightIron)
            packages.setPackageGross(account, child, Weight(1_200_000))
            packages.setPackageTare(account, child, Weight(200_000))
            packages.setPackageBol(account, child, seededShipment)
            // Every package here is still DRAFT, so the status filter passes all three, and only
            // the commodity and parent filters narrow the set.
            suspend fun filtered(commodity: Uuid?, parentId: PackageId?) =
                packages.observePackagesByStatus(account, setOf(PackageStatus.DRAFT), commodity, parentId?.uuid).first().map { it.id }.toSet()

            assertEquals(listOf(Weight(1_200_000), Weight(200_000)), listOf(packages.observeGrossWeight(child.uuid!!).first(), packages.observeTareWeight(child.uuid!!).first()))
            assertEquals(setOf(child, other), packages.observeChildPackages(parent.uuid!!).first().map { it.id }.toSet())
            // lightIron with no parent filter gives parent and child; adding the parent filter
            // leaves only child; the parent filter alone gives child and other.
            assertEquals(listOf(setOf(parent, child), setOf(child), setOf(child, other)), listOf(filtered(lightIron, null), filtered(lightIron, parent), filtered(null, parent)))
            assertEquals(setOf(parent, child, other), packages.observePackageList(account).first().map { it.id }.toSet())
            // Setting a null tare clears the stored tare.
            packages.setPackageTare(account, child, null)
            assertNull(packages.observeTareWeight(child.uuid!!).first())

            // The parent link goes to the server row and comes back through the feed.
            fx.sendAll(account)
            // The child is removed only from the cache, so the feed must restore it, parent link
            // included.
            fx.graph.packageDao.deleteById(child.uuid!!)
            assertEquals(SyncResult.Success, fx.graph.packageFeed.syncAccount(account))
            assertEquals(setOf(child, other), packages.observeChildPackages(parent.uuid!!).first().map { it.id }.toSet())
            // After attaching other under child, child lists other as its only child.
            fx.graph.packageDao.attachPackages(child.uuid!!, listOf(other))
            assertEquals(listOf(other), packages.observeChildPackages(child.uuid!!).first().map { it.id })
        }
    }

    @Test
    fun aPackageWeightOutOfRangeIsRefusedAndNothingIsWritten() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val packages = fx.graph.packageRepository
            val id = packages.createPackage(account, account, null, UnitOfMeasure.POUND)
            // 999_999_999_999_999 is accepted and kept.
            packages.setPackageGross(account, id, Weight(999_999_999_999_999))

            // One step past, 1_000_000_000_000_000, throws IllegalArgumentException, and so does
            // its negative as a tare.
            assertFailsWith<IllegalArgumentException> { packages.setPackageGross(account, id, Weight(1_000_000_000_000_000)) }
            assertFailsWith<IllegalArgumentException> { packages.setPackageTare(account, id, Weight(-1_000_000_000_000_000)) }

            val kept = packages.observePackage(id.uuid!!).first()!!
            // The refused calls leave gross at the accepted value and tare at null.
            assertEquals(Weight(999_999_999_999_999) to null, kept.gross to kept.tare)
            // Only two changes are queued, so the refused calls wrote nothing to the queue.
            assertEquals(listOf("CreatePackage", "SetPackageGross"), fx.queued(account))
        }
    }

    @Test
    fun aPaymentIsTakenFoundVoidedAndFedFromTheServer() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val user = Uuid.parse(fx.user.id)
            val ticket = Uuid.random()
            // The ticket row must be in the cache for the payment to join to.
            fx.cacheTicket(account, ticket)
            val payments = fx.graph.paymentRepository

            // The amount 2_500 is stored as Money(2_500); user is the signed-in user, who shows up
            // again as created_by.
            payments.createPayment(account, user, ticket, PaymentMethod.CARD, 2_500, "AUTH-7731")
            val taken = payments.findByTicketId(ticket).single()
            assertEquals(listOf(Money(2_500), "AUTH-7731", UserId(user)), listOf(taken.amount, taken.referenceNumber, taken.createdBy))
            val hour = Clock.System.now().let { it - 1.hours to it }
            // The past hour holds the payment when filtered by CARD and its ticket; a random
            // ticket with no method filter finds nothing.
            assertEquals(listOf(taken), payments.findByPeriod(account, hour.first, hour.second, PaymentMethod.CARD, ticket))
            assertEquals(emptyList(), payments.findByPeriod(account, hour.first, hour.second, null, Uuid.random()))
            assertEquals(listOf("CreatePayment"), fx.queued(account))

            fx.sendAll(account)
            val row = fx.serverRow("payment", taken.id.uuid!!)
            // The method goes out in lower case, and the amount as its integer text.
            assertEquals(listOf("card", "2500", ticket.toString(), fx.user.id), listOf("payment_method", "amount", "ticket_id", "created_by").map { row.text(it) })

            // Voiding goes by ticket, as the DAO does it: the row stays, flagged void, out of the ticket's payments.
            fx.graph.paymentDao.deletePaymentById(TicketId(ticket))
            // After voiding by ticket, the ticket's payments come back empty.
            assertEquals(emptyList(), payments.findByTicketId(ticket))

            assertEquals(SyncResult.Success, fx.graph.paymentFeed.syncAccount(account))
            // The payment feed brings in the seeded ticket's payment: CASH, 12_550.
            val seeded = payments.findByTicketId(Uuid.parse("3c4d5e6f-7a8b-4c9d-8e0f-1a2b3c4d5e01")).single()
            assertEquals(PaymentMethod.CASH to Money(12_550), seeded.paymentMethod to seeded.amount)
        }
    }

    @Test
    fun aPeriodCountsItsEdgesAndLeavesVoidedPaymentsOut() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val payments = fx.graph.paymentRepository
            // The seeded payment was taken at 12:30:00 sharp on its ticket.
            val (seeded, voided) = Uuid.parse("3c4d5e6f-7a8b-4c9d-8e0f-1a2b3c4d5e01") to Uuid.random()
            // Both ticket rows are cached before any payment refers to them.
            fx.cacheTicket(account, seeded)
            fx.cacheTicket(account, voided)
            assertEquals(SyncResult.Success, fx.graph.paymentFeed.syncAccount(account))
            // The voided payment is taken now and voided at once, so the widest range below shows
            // that voided payments are left out.
            payments.createPayment(account, account, voided, PaymentMethod.CASH, 200, null)
            fx.graph.paymentDao.deletePaymentById(TicketId(voided))
            val at = Instant.parse("2026-11-06T12:30:00Z")
            val (tick, year) = 1.nanoseconds to 365.days
            suspend fun between(from: Instant, to: Instant) = payments.findByPeriod(account, from, to, null, null).map { it.ticketId.uuid }

            // A zero-length period at the payment's instant still finds it, so both edges are
            // inclusive.
            assertEquals(listOf(seeded), between(at, at))
            // A period starting one nanosecond after the instant finds nothing, and so does one
            // ending one nanosecond before it.
            assertEquals(emptyList(), between(at + tick, at + year))
            assertEquals(emptyList(), between(at - year, at - tick))
            // A range spanning everything returns only the seeded payment; the voided one is left
            // out.
            assertEquals(listOf(seeded), between(at - year, Clock.System.now() + year))
        }
    }

    @Test
    fun aReconciliationLinksItsItemsAndPackagesAndIsSentAndFed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val user = Uuid.parse(fx.user.id)
            val (item, ticket) = ItemId() to TicketId()
            fx.cacheTicket(account, ticket.uuid!!)
            // Caches an item on the ticket for lightIron, with gross 700_000 and tare 100_000.
            fx.graph.itemDao.insert(
                ItemEntity(
                    item, AccountId(account), ticket, com.dortano.core.model.CommodityId(lightIron), Weight(700_000), Weight(100_000),
                    null, null, null, null, null, null, null, Clock.System.now(), UserId(user), false, null, ItemType.COMMODITY,
                ),
            )
            val pack = fx.graph.packageRepository.createPackage(account, account, null, UnitOfMeasure.POUND)
            // toPackageItem turns the cached package details into the form reconcile takes.
            val line = fx.graph.packageDao.observeById(pack.uuid!!).first()!!.toPackageItem()

            // The weighed item carries the cached item's id, and that id is how the cached item
            // row gets linked below. The note has spaces around it.
            fx.graph.reconciliationRepository.reconcile(account, user, lightIron, listOf(line), listOf(weighed(Weight(600_000), item.uuid!!)), Weight(5_000_000), " Yard count ")

            // The item and the package get the same reconciliation id.
            val linked = fx.graph.itemDao.findById(item.uuid!!)!!.item.reconciliationId!!
            assertEquals(linked, fx.graph.packageDao.observeById(pack.uuid!!).first()!!.`package`.reconciliationId)
            val made = fx.graph.reconciliationRepository.observeReconciliation(linked.uuid!!).first()!!
            // The note comes back trimmed to Yard count.
            assertEquals(listOf(Weight(5_000_000), "Yard count", UserId(user), lightIron), listOf(made.amount, made.notes, made.createdBy, made.commodityId.uuid))
            // Linking the item and the package queues nothing of its own; only the package
            // creation and the reconciliation are queued.
            assertEquals(listOf("CreatePackage", "CreateReconciliation"), fx.queued(account))

            fx.sendAll(account)
            val row = fx.serverRow("inventory_reconciliation", made.id.uuid!!)
            assertEquals(listOf("5000000", lightIron.toString(), fx.user.id), listOf("amount", "commodity_id", "created_by").map { row.text(it) })
            // The package's server row carries the reconciliation id.
            assertEquals(made.id.uuid.toString(), fx.serverRow("package", pack.uuid!!).text("reconciliation_id"))

            // The server's reconciliations, this one among them, come back through the feed.
            val (copper, copperCount) = Uuid.parse("c4f1a2b3-7e6d-4a5b-9c8d-3e2f1a0b9c02") to Uuid.random()
            // A second server row copies the sent one, with a new id and another commodity.
            fx.server.insert("inventory_reconciliation", JsonObject(row + ("id" to JsonPrimitive(copperCount.toString())) + ("commodity_id" to JsonPrimitive(copper.toString()))))
            // Clearing the cache's reconciliation table means the feed has to restore both rows.
            fx.graph.cacheDatabase.useWriterConnection { it.usePrepared("DELETE FROM reconciliation") { s -> s.step() } }
            assertEquals(SyncResult.Success, fx.graph.reconciliationFeed.syncAccount(account))
            // The fed row equals the one made locally.
            assertEquals(made, fx.graph.reconciliationRepository.observeReconciliation(made.id.uuid!!).first())
            assertEquals(Weight(5_000_000), fx.graph.reconciliationRepository.observeReconciliation(copperCount).first()?.amount)
        }
    }

    /** A weighed item whose net weight is [net]. */
    private fun weighed(net: Weight, id: Uuid = Uuid.random()) = Item(
        id, TicketId(), null, null, null, ItemType.COMMODITY, Clock.System.now(), UserId(Uuid.random()), net,
        null, null, null, null, Currency.forCode("USD"), null, Money.ZERO, null, null, emptyList(), false,
    )

    @Test
    fun theAdjustmentIsTheCountLessTheLastCountPlusItemsLessPackages() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val reconciliations = fx.graph.reconciliationRepository
            // The seeded count of light iron is 52000 (520000000 stored): the stock before these.
            assertEquals(SyncResult.Success, fx.graph.reconciliationFeed.syncAccount(account))
            val pack = fx.graph.packageRepository.createPackage(account, account, null, UnitOfMeasure.POUND)
            fx.graph.packageRepository.setPackageGross(account, pack, Weight(30_000_000))
            fx.graph.packageRepository.setPackageTare(account, pack, Weight(500_000))
            val line = fx.graph.packageDao.observeById(pack.uuid!!).first()!!.toPackageItem()
            // The package nets 30_000_000 - 500_000 = 29_500_000, and the two items total
            // 52_000_000.
            val items = listOf(weighed(Weight(40_000_000)), weighed(Weight(12_000_000)))

            // An empty note is passed.
            reconciliations.reconcile(account, account, lightIron, listOf(line), items, Weight(540_000_000), "")

            // 540000000 - (520000000 + 40000000 + 12000000 - (30000000 - 500000)); a blank note is kept as none.
            val id = fx.graph.packageDao.observeById(pack.uuid!!).first()!!.`package`.reconciliationId!!
            val made = reconciliations.observeReconciliation(id.uuid!!).first()!!
            // 520_000_000 + 52_000_000 = 572_000_000, and less 29_500_000 that gives 542_500_000;
            // 540_000_000 minus that is -2_500_000.
            assertEquals(Weight(-2_500_000) to null, made.adjustment to made.notes)
        }
    }

    @Test
    fun aShipmentIsSavedReplacedObservedAndFed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val (carrier, buyer) = Uuid.random() to Uuid.random()
            // Carrier and buyer rows are written raw so that the shipment view can join their
            // names.
            fx.cacheRow("carrier", "id" to carrier.toString(), "account_id" to account.toString(), "name" to "Lakeside Haulage")
            fx.cacheRow("buyer", "id" to buyer.toString(), "account_id" to account.toString(), "name" to "Northern Mills")
            val shipments = fx.graph.shipmentRepository
            val save = ShipmentSave(
                ShipmentId(Uuid.random()), AccountId(account), Clock.System.now(), LocalDate(2026, 12, 20), null,
                CarrierId(carrier), BuyerId(buyer), ShipmentStatus.DRAFT, null,
            )
            val pack = fx.graph.packageRepository.createPackage(account, account, null, UnitOfMeasure.POUND)
            // The package points at the shipment id before the shipment is saved, and
            // observeShipment still lists it.
            fx.graph.packageRepository.setPackageBol(account, pack, save.id.uuid)

            shipments.saveShipment(save, account)
            // replaceShipment writes the updated save over the first one; each call queues its own
            // SaveShipment.
            shipments.replaceShipment(save.copy(status = ShipmentStatus.IN_TRANSIT, sealNumber = "SL-30022"), account)

            val shipment = shipments.observeShipment(save.id.uuid!!).first()!!
            assertEquals(ShipmentStatus.IN_TRANSIT to "SL-30022", shipment.status to shipment.sealNumber)
            // The carrier and buyer names come from the raw rows written above.
            assertEquals("Lakeside Haulage" to "Northern Mills", shipment.carrier?.name to shipment.buyer?.name)
            assertEquals(listOf(pack), shipment.packages.map { it.id })
            assertEquals(listOf(shipment), shipments.observeShipments(account).first())
            // An in-transit shipment counts as pending.
            assertEquals(listOf(shipment), shipments.observePendingShipments(account).first())
            assertEquals(listOf(shipment), shipments.observeShipmentSummaries(account).first())
            assertEquals(listOf("CreatePackage", "SetPackageBol", "SaveShipment", "SaveShipment"), fx.queued(account))

            fx.sendAll(account)
            val row = fx.serverRow("bill_of_lading", save.id.uuid!!)
            // The shipment status goes out under its enum name, unlike the package status.
            assertEquals(listOf("IN_TRANSIT", "SL-30022", carrier.toString()), listOf("status", "seal_number", "carrier_id").map { row.text(it) })

            // The package feed runs before the shipment feed, so the seeded package is already
            // cached when the seeded shipment's packages are read.
            assertEquals(SyncResult.Success, fx.graph.packageFeed.syncAccount(account))
            assertEquals(SyncResult.Success, fx.graph.shipmentFeed.syncAccount(account))
            val seeded = shipments.observeShipment(seededShipment).first()!!
            // The seeded shipment reads back with its shipping date and the seeded package.
            assertEquals(LocalDate(2026, 11, 10) to listOf(PackageId(seededPackage)), seeded.shippingDate to seeded.packages.map { it.id })
            assertEquals(setOf(save.id, seeded.id), shipments.observeShipments(account).first().map { it.id }.toSet())
            // Delivered, it leaves the pending ones; the seeded draft stays.
            shipments.replaceShipment(save.copy(status = ShipmentStatus.DELIVERED), account)
            // The pending list is read right after the replace, so the local write alone is enough
            // for it to show, with no feed run.
            assertEquals(listOf(seeded.id), shipments.observePendingShipments(account).first().map { it.id })
        }
    }
}
