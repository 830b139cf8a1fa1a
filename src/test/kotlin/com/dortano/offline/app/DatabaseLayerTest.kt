package com.dortano.offline.app

import androidx.room3.useReaderConnection
import androidx.room3.useWriterConnection
import com.dortano.core.common.AppPaths
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.model.price.PriceVariableId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.DeviceStationBindingEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PaymentEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.PriceVariableEntity
import com.dortano.offline.database.cache.model.ReconciliationEntity
import com.dortano.offline.database.cache.model.ShipmentEntity
import com.dortano.offline.database.cache.model.SyncEntity
import com.dortano.offline.database.cache.model.TicketAuditEntity
import com.dortano.offline.database.cache.model.TillCountEntity
import com.dortano.offline.database.cache.model.TillMovementEntity
import com.dortano.offline.database.cache.model.TillSessionEntity
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserRoleEntity
import io.fluidsonic.currency.Currency
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseLayerTest {
    @TempDir
    lateinit var dataDir: File

    /**
     * Built lazily so that dataDir is already injected when AppPaths reads its path; both database
     * files end up in that folder.
     */
    private val graph by lazy { AppGraph(AppPaths("http://localhost", "key", dataDir.path)) }
    private val account = AccountId(Uuid.random())
    private val user = UserId(Uuid.random())
    /**
     * A fixed instant, so the times stored and compared in these tests do not depend on the clock.
     */
    private val now = Instant.parse("2026-03-01T10:00:00Z")

    /**
     * Closing touches graph, so the graph is built even for a test that never used it; both
     * databases are then closed.
     */
    @AfterEach
    fun close() {
        graph.cacheDatabase.close()
        graph.persistentDatabase.close()
    }

    /**
     * Defaults to a fresh random id, so each call yields a distinct commodity row.
     */
    private fun commodity(id: CommodityId = CommodityId(Uuid.random())) = CommodityEntity(
        id, account, "Copper", null, CategoryId(Uuid.random()), UnitOfMeasure.POUND, false, null, null,
        purchasable = true, sellable = true, publicPrice = false,
    )

    /**
     * Gross 1200 and tare 200, so every package built here nets 1000; a null commodity id makes a
     * package without a commodity.
     */
    private fun pkg(commodityId: CommodityId?) = PackageEntity(
        PackageId(), account, commodityId, UnitOfMeasure.POUND, Weight(1200), Weight(200), null, null,
        now, user, null, null, PackageStatus.DRAFT,
    )

    private fun payment(ticket: TicketId) =
        PaymentEntity(PaymentId(), account, ticket, PaymentMethod.CASH, Money(500), null, false, now, user)

    /** A ticket row for payments and items to join to. */
    private suspend fun insertTicket(id: TicketId) = graph.cacheDatabase.useWriterConnection { transactor ->
        transactor.usePrepared(
            "INSERT INTO ticket (id, account_id, location_id, currency, status, created_at, modified_at) VALUES (?,?,?,?,?,?,?)",
        ) {
            // Every value is bound as its toString text, including the id types, the currency and
            // the status. Bind indexes start at 1, hence index + 1.
            listOf(id.uuid, account.uuid, Uuid.random(), Currency.forCode("USD"), TicketStatus.OPEN, now, now)
                .forEachIndexed { index, value -> it.bindText(index + 1, value.toString()) }
            // step runs the single INSERT; no result is read.
            it.step()
        }
    }

    @Test
    fun opensBothDatabasesInTheDataFolderWithTheirPragmas() = runBlocking {
        graph.syncDao.findSyncEntity(account, "commodity")
        val pragmas = graph.cacheDatabase.useReaderConnection { transactor ->
            listOf("journal_mode", "synchronous", "temp_store", "cache_size").map { name ->
                transactor.usePrepared("PRAGMA $name") { it.step(); it.getText(0) }
            }
        }
        // An empty reader block is enough to open the persistent database and create its file.
        graph.persistentDatabase.useReaderConnection { }
        // SQLite reports journal_mode wal, synchronous 1 (NORMAL), temp_store 2 (MEMORY) and
        // cache_size -65536. A negative cache size is in KiB, so this is 64 MiB.
        assertEquals(listOf("wal", "1", "2", "-65536"), pragmas)
        assertTrue(File(dataDir, "cache.db").exists())
        assertTrue(File(dataDir, "persistent.db").exists())
    }

    @Test
    fun storesAndReadsThroughEachDao() = runBlocking {
        val ticket = TicketId()
        // The ticket must exist first; the item, payment, audit and till movement below all use
        // its id.
        insertTicket(ticket)
        val copper = commodity()
        graph.commodityDao.insert(copper)
        // Reading by id returns an entity equal to the one inserted, so every column survives the
        // round trip.
        assertEquals(copper, graph.commodityDao.getEntityById(copper.id.uuid!!))

        val item = ItemEntity(
            ItemId(), account, ticket, copper.id, Weight(1000), Weight(100), null, PricingUnit.POUND, null,
            null, null, "wet", null, now, user, false, Money(900), ItemType.COMMODITY,
        )
        graph.itemDao.insert(item)
        // findById returns a wrapper around the row, and .item unpacks it.
        assertEquals(item, graph.itemDao.findById(item.id.uuid!!)?.item)
        // The commodity's net weight is gross less tare over its items: 1000 - 100 = 900.
        assertEquals(Weight(900), graph.itemDao.observeNetWeightForCommodity(copper.id.uuid!!).first())

        val box = pkg(copper.id)
        graph.packageDao.insert(box)
        // observeById returns details whose package field is the stored row; the backticks are
        // needed because package is a Kotlin keyword.
        assertEquals(box, graph.packageDao.observeById(box.id.uuid!!).first()?.`package`)

        val shipment = ShipmentEntity(ShipmentId(Uuid.random()), account, now, null, null, null, null, ShipmentStatus.DRAFT, "S1")
        graph.shipmentDao.insert(shipment)
        assertEquals(shipment, graph.shipmentDao.observeItem(shipment.id.uuid!!).first()?.shipment)

        val paid = payment(ticket)
        graph.paymentDao.savePayment(paid)
        // findPaymentsForCustomer is given the ticket id and returns the payment saved on that
        // ticket.
        assertEquals(listOf(paid), graph.paymentDao.findPaymentsForCustomer(ticket))

        val picture = PictureEntity(account, ticket.uuid!!, "front", "ticket", now, "/tmp/front.jpg")
        graph.pictureDao.savePicture(picture)
        // Pictures are found by owner id and owner kind, here the ticket's uuid and ticket.
        assertEquals(listOf(picture), graph.pictureDao.findPictures(ticket.uuid!!, "ticket"))

        val reconciliation = ReconciliationEntity(ReconciliationId(Uuid.random()), account, copper.id, Weight(50), Weight(-5), null, now, user)
        graph.reconciliationDao.insert(reconciliation)
        // getWeight for the commodity returns 50, the first of the two weights, not -5.
        assertEquals(Weight(50), graph.reconciliationDao.getWeight(copper.id))

        val audit = TicketAuditEntity(TicketAuditId(Uuid.random()), account, ticket, AuditReason.OTHER, "check", false, null, null, user, now)
        graph.ticketAuditDao.upsertTicketAudit(audit)
        assertEquals(listOf(audit), graph.ticketAuditDao.findTicketAudits(ticket))

        val station = TillStationId(Uuid.random())
        val session = TillSessionEntity(TillSessionId(Uuid.random()), account, station, user, user, null, Money(10000), null, null, null, now, null, null)
        graph.tillSessionDao.insert(session)
        // Sessions are fetched by typed id, while movements below are fetched by the ticket's raw
        // uuid.
        assertEquals(session, graph.tillSessionDao.getById(session.id))
        val movement = TillMovementEntity(TillMovementId(Uuid.random()), account, session.id, user, TillMovementType.SALE, Money(500), ticket, null, now)
        graph.tillMovementDao.insert(movement)
        assertEquals(movement, graph.tillMovementDao.getByTicketId(ticket.uuid!!))
        // Till counts are only inserted, not read back.
        graph.tillCountDao.insertAll(listOf(TillCountEntity(TillCountId(Uuid.random()), account, session.id, TillCountKind.OPENING, "{}", Money(10000), user, now)))

        val device = DeviceId(Uuid.random())
        val binding = DeviceStationBindingEntity(DeviceStationBindingId(Uuid.random()), account, device, station, now, now, null)
        graph.deviceStationBindingDao.insert(binding)
        // A station binding is found by the pair of account and device.
        assertEquals(binding, graph.deviceStationBindingDao.getByAccountAndDevice(account, device))

        val person = UserEntity(user, account, "ann@example.com", "Ann", null)
        graph.userDao.insert(person)
        // Roles are stored in their own table, keyed by user and account; getById joins them into
        // details.roles.
        graph.userRoleDao.insertAll(listOf(UserRoleEntity(user, UserRole.CASHIER, account)))
        val details = graph.userDao.getById(user)
        assertEquals(person, details?.user)
        assertEquals(listOf(UserRole.CASHIER), details?.roles?.map { it.roleId })
    }

    @Test
    fun paymentsVoidedByTicketAreNoLongerFound() = runBlocking {
        val ticket = TicketId()
        insertTicket(ticket)
        // Two cash payments on one ticket; findPayments with every filter null returns both.
        graph.paymentDao.savePayments(listOf(payment(ticket), payment(ticket)))
        assertEquals(2, graph.paymentDao.findPayments(account, null, null, null, null).size)

        // deletePaymentById is handed the ticket id, and both payments of that ticket go.
        graph.paymentDao.deletePaymentById(ticket)

        // Afterwards, neither the ticket lookup nor a CASH-filtered search finds them.
        assertEquals(emptyList(), graph.paymentDao.findPaymentsForCustomer(ticket))
        assertEquals(emptyList(), graph.paymentDao.findPayments(account, null, null, PaymentMethod.CASH, null))
    }

    @Test
    fun priceVariablesInEffectAtATime() = runBlocking {
        // The same effective instant fills both time fields, and the text field is empty.
        fun variable(name: String, value: Long, effective: Instant, deleted: Boolean = false) = PriceVariableEntity(
            PriceVariableId(Uuid.random()), account, name, PriceVariableValue(value), "", effective, deleted, effective,
        )
        graph.priceVariableDao.insertAll(
            listOf(
                variable("copper", 100, now - 2.hours),
                variable("copper", 120, now - 1.hours),
                variable("copper", 150, now + 1.hours),
                variable("brass", 80, now - 1.hours, deleted = true),
            ),
        )

        // At now, copper 100 is superseded by copper 120 from an hour ago, and copper 150 starts
        // only an hour later. Brass is deleted, so only copper at 120 is in effect.
        val inEffect = graph.priceVariableDao.getPriceVariablesAt(account, now)

        assertEquals(listOf("copper" to PriceVariableValue(120)), inEffect.map { it.variableName to it.currentValue })
        // observeTimes still sees all four rows, including the deleted and future ones.
        assertEquals(4, graph.priceVariableDao.observeTimes(account).first().size)
    }

    @Test
    fun syncCursorIsKeptPerTableAndAccount() = runBlocking {
        val other = AccountId(Uuid.random())
        graph.syncDao.upsert(SyncEntity("commodity", account, now, "a"))
        // A second upsert for the same table and account replaces the first, so lastId is b, not
        // a.
        graph.syncDao.upsert(SyncEntity("commodity", account, now + 1.hours, "b"))
        graph.syncDao.upsert(SyncEntity("category", account, now, "c"))
        graph.syncDao.upsert(SyncEntity("commodity", other, now, "d"))

        assertEquals("b", graph.syncDao.findSyncEntity(account, "commodity")?.lastId)
        assertEquals("d", graph.syncDao.findSyncEntity(other, "commodity")?.lastId)
        // Cursors are per account: other has only its commodity row.
        assertNull(graph.syncDao.findSyncEntity(other, "category"))
        // account holds two cursors, commodity and category.
        assertEquals(2, graph.syncDao.observeSyncEntities(account).first().size)
    }

    @Test
    fun packageDetailsCarryCommodityAndPictures() = runBlocking {
        val copper = commodity()
        graph.commodityDao.insert(copper)
        val box = pkg(copper.id)
        val loose = pkg(null)
        // Both packages net 1000; only box has a commodity.
        graph.packageDao.insertAll(listOf(box, loose))
        graph.pictureDao.savePictures(
            listOf("side", "top").map { PictureEntity(account, box.id.uuid!!, it, "package", Clock.System.now(), null) },
        )

        val details = graph.packageDao.observeById(box.id.uuid!!).first()!!
        val looseDetails = graph.packageDao.observeById(loose.id.uuid!!).first()!!

        assertEquals(copper, details.commodity)
        // The labels are sorted because the test does not rely on the order in which pictures are
        // joined.
        assertEquals(listOf("side", "top"), details.pictures.map { it.label }.sorted())
        // The package without a commodity gets a null commodity and an empty picture list rather
        // than a failure.
        assertNull(looseDetails.commodity)
        assertEquals(emptyList(), looseDetails.pictures)
        // Copper's unreconciled net weight counts only box, 1200 - 200 = 1000; loose has no
        // commodity.
        assertEquals(Weight(1000), graph.packageDao.observeUnreconciledNetWeight(copper.id.uuid!!).first())
    }
}
