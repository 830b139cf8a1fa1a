package com.dortano.offline.app

import androidx.room3.useReaderConnection
import com.dortano.core.common.value.Money
import com.dortano.core.data.till.BalanceWarning
import com.dortano.core.model.AccountId
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.till.CashCount
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.network.supabase.row
import com.dortano.offline.data.SyncResult
import com.dortano.offline.database.cache.model.TillStationEntity
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TillTest {
    @TempDir
    lateinit var dir: File

    /** The seed's station: shared, with a low-balance threshold of 50.00. */
    private val station = Uuid.parse("5e7a9c1b-2d3f-4a6b-8c9d-0e1f2a3b4c01")

    /**
     * The seed stores the user id as a string, while the repositories take a Uuid.
     */
    private val StandInFixture.userId get() = Uuid.parse(user.id)

    /**
     * Unwraps a successful outcome; any other outcome fails the test through assertIs.
     */
    private fun <T> SyncOutcome<T>.value(): T = assertIs<SyncOutcome.Success<T>>(this).value

    @Test
    fun aStationIsCreatedAndUpdatedOnTheServerThenInTheCache() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val stations = fx.graph.tillStationRepository

            // The returned station must match the server row, the account's station list and the
            // single-station flow.
            val created = stations.createStation(fx.userId, Uuid.random(), account, "Scale house", OwnershipMode.SINGLE_USER, true, 2500).value()
            val id = created.id.uuid!!
            assertEquals("Scale house", fx.serverRow("till_station", id).text("name"))
            assertEquals(listOf("Scale house"), stations.observeStations(account).first().map { it.name })
            assertEquals(created, stations.observeStation(id).first())

            assertEquals(SyncOutcome.Success(Unit), stations.updateStation(account, id, "Yard till", OwnershipMode.SHARED, false, 1000, true))

            val row = fx.serverRow("till_station", id)
            // The server values are compared as text, so booleans and numbers appear as "false"
            // and "1000". The final true passed to updateStation lands in the shared column.
            assertEquals(listOf("Yard till", "SHARED", "false", "1000", "true"), listOf("name", "ownership_mode", "is_active", "low_balance_threshold", "shared").map { row.text(it) })
            val cached = assertNotNull(stations.observeStationOf(account, id).first())
            assertEquals(listOf<Any?>("Yard till", OwnershipMode.SHARED, false, Money(1000)), listOf(cached.name, cached.ownershipMode, cached.isActive, cached.lowBalanceThreshold))
            // shared is checked on the DAO entity; the cached model compared above does not
            // include it.
            assertTrue(fx.graph.tillStationDao.getById(id)!!.shared)
        }
    }

    @Test
    fun thisDeviceIsBoundToAStationAndTheBindingRemoved() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val device = Uuid.random()
            val bindings = fx.graph.bindingRepository

            // For a device with no binding, this must leave a server row linking account, device
            // and station, with deleted_at null.
            val binding = bindings.getBinding(account, device, station).value()

            val row = fx.serverRow("device_station_binding", binding.id.uuid!!)
            assertEquals(listOf(account.toString(), device.toString(), station.toString(), null), listOf("account_id", "device_id", "station_id", "deleted_at").map { row.text(it) })
            assertEquals(binding, bindings.observeBinding(account, device).first())

            // Deleting is soft on the server, since deleted_at is set, while the cache stops
            // reporting any binding.
            assertEquals(SyncOutcome.Success(Unit), bindings.deleteBinding(account, device))

            assertNotNull(fx.serverRow("device_station_binding", binding.id.uuid!!).text("deleted_at"))
            assertNull(bindings.observeBinding(account, device).first())
        }
    }

    @Test
    fun aSessionIsOpenedRecountedAndClosed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val till = fx.graph.tillRepository

            // The opening float is summed from the denominations: 2000×5 + 500×4 = 12000. On the
            // seed's shared station, the session's userId stays null.
            val opened = till.openSession(account, station, fx.userId, mapOf("2000" to 5, "500" to 4)).value()
            val id = opened.id.uuid!!
            assertEquals(Money(12000), opened.openingFloat)
            assertNull(opened.userId)
            assertEquals(opened, till.observeByStation(station).first())
            // Opening writes exactly one OPENING till_count row carrying the same total.
            assertEquals(listOf("OPENING" to "12000"), fx.server.rows("till_count").map { it.text("kind") to it.text("total") })

            // A recount replaces the float: 2000×5 + 100×3 = 10300. The session row and the cache
            // must both carry the new float.
            val recounted = till.updateSession(station, id, fx.userId, mapOf("2000" to 5, "100" to 3), "recount").value()
            assertEquals(Money(10300), recounted.openingFloat)
            assertEquals(Money(10300), till.observeById(id).first()?.openingFloat)
            assertEquals(listOf("10300", "recount"), listOf("opening_float", "note").map { fx.serverRow("till_session", id).text(it) })

            fx.graph.movementRepository.recordMovement(account, TillSessionId(id), station, fx.userId, TillMovementType.PAYOUT, 500, null, null)
            val closed = till.closeSession(station, id, fx.userId, mapOf("100" to 5), "end of day").value()

            // Actual is 100×5 = 500. Expected is -500, which is the single payout of 500 with the
            // opening float left out. The variance of 1000 matches actual minus expected, 500 -
            // (-500).
            assertEquals(listOf(Money(500), Money(-500), Money(1000)), listOf(closed.closingActual, closed.closingExpected, closed.variance))
            assertNotNull(fx.serverRow("till_session", id).text("closed_at"))
            assertEquals(listOf("OPENING", "CLOSING"), fx.server.rows("till_count").map { it.text("kind") })
            // Once closed, the session is no longer the station's open one, but it stays readable
            // by id and in the history.
            assertNull(till.observeByStation(station).first())
            assertEquals(closed, till.observeById(id).first())
            assertEquals(listOf(closed), till.observeHistory(station, null, null, null).first())
        }
    }

    @Test
    fun aMovementIsRecordedWithItsWarningAndReachesTheServer() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            // Syncs first so the seed station, with its 50.00 threshold, is in the cache before
            // payouts are checked against it.
            fx.graph.tillStationSync.syncAccount(account)
            val movements = fx.graph.movementRepository
            // No session is opened for this fresh id, yet movements are still recorded against it.
            val session = TillSessionId()
            val ticket = Uuid.random()

            movements.recordMovement(account, session, station, fx.userId, TillMovementType.CASH_IN, 8000, null, "float")
            // 8000 in and 3000 out leaves 5000, which is exactly the threshold, so the payout
            // warns Low.
            val payout = movements.recordMovement(account, session, station, fx.userId, TillMovementType.PAYOUT, 3000, ticket, null).value()

            assertEquals(BalanceWarning.Low, payout.warning)
            assertEquals(Money(5000), movements.observeBalance(session).first())
            assertEquals(listOf(TillMovementType.CASH_IN, TillMovementType.PAYOUT), movements.observeMovements(session).first().map { it.type })
            assertEquals(payout.movement, movements.getMovement(ticket))
            // Both movements wait in the change queue before any sender runs.
            assertEquals(listOf("RecordTillMovement", "RecordTillMovement"), fx.graph.changeRepository.observeChanges(account).first().map { it.type })

            val sender = launch(Dispatchers.IO) {
                launch { fx.graph.networkMonitor.monitorNetwork() }
                fx.graph.networkMonitor.markOnline()
                fx.graph.changeRepository.watchChanges(account, Uuid.random())
            }
            // An empty queue means the server has taken both movements, so the row can now be
            // read.
            fx.graph.changeRepository.observeChanges(account).await { it.isEmpty() }

            val row = fx.serverRow("till_movement", payout.movement.id.uuid!!)
            assertEquals(listOf(account.toString(), session.uuid.toString(), "PAYOUT", "3000", ticket.toString()), listOf("account_id", "session_id", "type", "amount", "ticket_id").map { row.text(it) })
            sender.cancelAndJoin()
        }
    }

    @Test
    fun rowsChangedOnTheServerArriveThroughEachFeedPageAfterPage() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val user = fx.user.id
            fun now() = Clock.System.now()
            fun session(owner: String?) = fx.server.insert("till_session", row("account_id" to account, "station_id" to station, "user_id" to owner, "opened_by" to user, "opening_float" to 100, "opened_at" to now()))
            fun movement(session: String) = fx.server.insert("till_movement", row("account_id" to account, "session_id" to session, "user_id" to user, "type" to "SALE", "amount" to 100, "created_at" to now()))
            fun count(session: String) = fx.server.insert("till_count", JsonObject(row("account_id" to account, "session_id" to session, "kind" to "OPENING", "total" to 100, "counted_by" to user, "counted_at" to now()) + ("denominations" to JsonObject(mapOf("100" to JsonPrimitive(1))))))
            // Syncs each till feed in order, and every run must succeed.
            suspend fun syncAll() = listOf(fx.graph.tillStationSync, fx.graph.deviceStationBindingSync, fx.graph.tillSessionSync, fx.graph.tillMovementSync, fx.graph.tillCountSync)
                .forEach { assertEquals(SyncResult.Success, it.syncAccount(account)) }
            // Counts the cached till_count rows with raw SQL.
            suspend fun cachedCounts() = fx.graph.cacheDatabase.useReaderConnection { it.usePrepared("SELECT count(*) FROM till_count") { st -> st.step(); st.getLong(0) } }

            // The first session is owned by the user, while the second one has no owner.
            val first = session(user).text("id")!!
            movement(first)
            count(first)
            val device = Uuid.random()
            fx.server.insert("device_station_binding", row("account_id" to account, "device_id" to device, "station_id" to station))
            syncAll()

            val second = session(null).text("id")!!
            movement(second)
            count(second)
            // The rename happens after the first sync, so the second run must pick up a changed
            // row, not just new ones.
            fx.server.update("till_station", station.toString(), JsonObject(mapOf("name" to JsonPrimitive("Counter 1"))))
            syncAll()

            assertEquals(listOf("Counter 1"), fx.graph.tillStationRepository.observeStations(account).first().map { it.name })
            assertEquals(station, fx.graph.bindingRepository.observeBinding(account, device).first()?.stationId?.uuid)
            assertEquals(setOf(first, second), fx.graph.tillRepository.observeHistory(station, null, null, null).first().map { it.id.uuid.toString() }.toSet())
            // Filtering by user keeps only the first session, because the second has a null
            // user_id.
            assertEquals(listOf(first), fx.graph.tillRepository.observeHistory(station, fx.userId, null, null).first().map { it.id.uuid.toString() })
            assertEquals(1, fx.graph.movementRepository.observeMovements(TillSessionId(Uuid.parse(first))).first().size)
            assertEquals(1, fx.graph.movementRepository.observeMovements(TillSessionId(Uuid.parse(second))).first().size)
            // One count per session. The second sync added the new count without duplicating the
            // first.
            assertEquals(2L, cachedCounts())
        }
    }

    @Test
    fun theBalanceTakesBothDirectionsAndAPayoutWarnsAtAndBelowTheThreshold() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.tillStationSync.syncAccount(account)
            val session = TillSessionId()
            suspend fun record(type: TillMovementType, amount: Long) =
                fx.graph.movementRepository.recordMovement(account, session, station, fx.userId, type, amount, null, null).value().warning

            assertEquals(
                listOf(null, null, BalanceWarning.Low, null, BalanceWarning.Low, BalanceWarning.Insufficient),
                listOf(
                    record(TillMovementType.CASH_IN, 10000), // 100.00
                    record(TillMovementType.CASH_OUT, 4000), // 60.00, above the threshold of 50.00
                    record(TillMovementType.PAYOUT, 1000), // 50.00, at it
                    record(TillMovementType.SALE, 500), // 55.00, a movement in never warns
                    record(TillMovementType.PAYOUT, 600), // 49.00, below it
                    record(TillMovementType.PAYOUT, 5000), // -1.00
                ),
            )
            // 10000 - 4000 - 1000 + 500 - 600 - 5000 = -100. A payout that overdraws the till is
            // still recorded, with an Insufficient warning.
            assertEquals(Money(-100), fx.graph.movementRepository.observeBalance(session).first())
        }
    }

    @Test
    fun theCashTotalIsEachDenominationTimesItsCount() {
        // 10000 + 2000 + 100×3 + 5×9 = 12345.
        assertEquals(Money(12345), CashCount.totalOf(mapOf("10000" to 1, "2000" to 1, "100" to 3, "5" to 9)))
        // An empty count totals zero, not an error.
        assertEquals(Money.ZERO, CashCount.totalOf(emptyMap()))
    }

    @Test
    fun aServerRefusalLeavesTheCacheAsItWas() {
        // Without till_station on the server, every till write is refused.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "till_station") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                val now = Clock.System.now()
                // This station exists only in the cache, so there is something for the failed
                // writes to leave untouched.
                val cached = TillStationEntity(TillStationId(), AccountId(account), null, "Back office", OwnershipMode.SHARED, true, Money(5000), true, now, now, null, false)
                fx.graph.tillStationDao.insert(cached)
                val stations = fx.graph.tillStationRepository

                assertIs<SyncOutcome.Failure>(stations.createStation(fx.userId, Uuid.random(), account, "Yard", OwnershipMode.SHARED, true, 0))
                assertIs<SyncOutcome.Failure>(stations.updateStation(account, cached.id.uuid!!, "Renamed", OwnershipMode.SHARED, true, 0, false))
                // Opening a session on the cache-only station fails as well.
                assertIs<SyncOutcome.Failure>(fx.graph.tillRepository.openSession(account, cached.id.uuid!!, fx.userId, mapOf("100" to 1)))

                // After the refusals, the cache still holds only "Back office" under its old name,
                // and no session was opened in the cache or on the server.
                assertEquals(listOf("Back office"), stations.observeStations(account).first().map { it.name })
                assertNull(fx.graph.tillRepository.observeByStation(cached.id.uuid!!).first())
                assertTrue(fx.server.rows("till_session").isEmpty())
            }
        }
    }
}
