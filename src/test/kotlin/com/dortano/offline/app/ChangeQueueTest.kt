package com.dortano.offline.app

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.Change
import com.dortano.core.model.ChangeState
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.tableNameFor
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChangeQueueTest {
    @TempDir
    lateinit var dir: File

    /**
     * Gives each category a fresh random id, so each call names a distinct row on the server.
     */
    private fun category(account: Uuid, name: String) =
        CategorySave(CategoryId(Uuid.random()), AccountId(account), name, null, null)

    private fun customer(account: Uuid) = CustomerSave(
        CustomerId(Uuid.random()), AccountId(account), "Smith", "Ann", null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, false, null, Clock.System.now(),
    )

    /**
     * Takes the first value of the account's change flow: a snapshot of what is queued at that
     * moment, in queue order.
     */
    private suspend fun StandInFixture.queue(account: Uuid) = graph.changeRepository.observeChanges(account).first()

    @Test
    fun aRecordedChangeReachesTheServerAndLeavesTheQueue() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val save = category(account, "Wire")
            fx.graph.changeRepository.record(Change.SaveCategory(save), account)
            // Recording only queues the change: with no sender running yet, it stays as one
            // SaveCategory entry.
            assertEquals(listOf("SaveCategory"), fx.queue(account).map { it.type })
            // The stored change type maps through tableNameFor to the server table it targets,
            // here category.
            assertEquals(setOf("category"), fx.graph.changeDao.getAll().mapNotNull { tableNameFor(it.type) }.toSet())

            val sender = startSending(fx, account)
            // The queue empties only after the sender has delivered the change, so the server row
            // can be read right after.
            fx.graph.changeRepository.observeChanges(account).await { it.isEmpty() }

            // single fails if the server holds no row, or more than one, with the saved id.
            val row = fx.server.rows("category").single { it["id"]!!.jsonPrimitive.content == save.id.uuid.toString() }
            assertEquals("Wire", row["name"]!!.jsonPrimitive.content)
            assertEquals(account.toString(), row["account_id"]!!.jsonPrimitive.content)
            // Cancelling and joining ends the sender before the fixture is closed by use.
            sender.cancelAndJoin()
        }
    }

    @Test
    fun aRefusedChangeKeepsItsErrorAndGoesOutOnceTheServerTakesIt() {
        // Dropping customer from the seeded tables makes the server refuse any customer change in
        // this test.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "customer") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                val save = customer(account)
                fx.graph.changeRepository.record(Change.SaveCustomer(save), account)
                val sender = startSending(fx, account)

                // Waits until the refusal surfaces as an error on the queued change; the change
                // stays queued rather than being dropped.
                val errors = fx.graph.changeRepository.observeChangeErrors(account).await { it.errors.isNotEmpty() }
                assertEquals(Change.SaveCustomer(save), errors.errors.single().change)
                assertNotNull(errors.errors.single().error)
                // The status flow reports the refused change as the one in hand, and the upload
                // state stays Pending while it is queued.
                assertEquals(Change.SaveCustomer(save), fx.graph.changeRepository.observeChangeStatus(account).first()?.change)
                assertTrue(fx.graph.syncStateRepository.observeUploadStates().first() is ChangeState.Pending)

                // With the table in place, the account's errored marks are cleared before waiting.
                // The queue then drains, and the customer row is on the server.
                fx.server.createTable("customer")
                fx.graph.changeDao.clearErrored(account)

                fx.graph.changeRepository.observeChanges(account).await { it.isEmpty() }
                // single checks that the server holds exactly one customer row, so the retry did
                // not write it twice.
                assertEquals(save.id.uuid.toString(), fx.server.rows("customer").single()["id"]!!.jsonPrimitive.content)
                sender.cancelAndJoin()
            }
        }
    }

    @Test
    fun changesGoOutInTheOrderTheyWereQueuedOnceTheServerIsBack() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val save = category(account, "Brass")
            // The server is stopped before the sender starts and before anything is recorded, so
            // both changes pile up in the queue.
            fx.server.stop()
            val sender = startSending(fx, account)
            fx.graph.changeRepository.record(Change.SaveCategory(save), account)
            fx.graph.changeRepository.record(Change.DeleteCategory(save.id.uuid!!, Clock.System.now()), account)
            // Queue order follows record order: the save first, then the delete.
            assertEquals(listOf("SaveCategory", "DeleteCategory"), fx.queue(account).map { it.type })

            // The server comes back on the same port the fixture used, so the running sender can
            // reach it again.
            fx.server.start(fx.port)
            // Only this wait passes 40; the other waits use await's default.
            fx.graph.changeRepository.observeChanges(account).await(40) { it.isEmpty() }

            val row = fx.server.rows("category").single { it["id"]!!.jsonPrimitive.content == save.id.uuid.toString() }
            // The row exists with a non-null deleted_at, left by the save followed by the delete;
            // the delete marks the row rather than removing it.
            assertTrue(row["deleted_at"] != null && row["deleted_at"] != JsonNull)
            sender.cancelAndJoin()
        }
    }

    @Test
    fun aStuckChangeCanBeDeletedAndTheQueueMovesOn() {
        // Same seed without customer, so the first queued change gets stuck.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "customer") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                val later = category(account, "Lead")
                // The customer change is recorded first and the category change after it, so the
                // category waits behind the refused one.
                fx.graph.changeRepository.record(Change.SaveCustomer(customer(account)), account)
                fx.graph.changeRepository.record(Change.SaveCategory(later), account)
                val sender = startSending(fx, account)
                fx.graph.changeRepository.observeChangeErrors(account).await { it.errors.isNotEmpty() }

                // first() of the queue is the stuck customer change; deleting it by id takes it
                // out of the queue.
                fx.graph.changeRepository.deleteChangeById(fx.queue(account).first().id)

                fx.graph.changeRepository.observeChanges(account).await { it.isEmpty() }
                // With the stuck change gone, the category row reaches the server.
                assertTrue(fx.server.rows("category").any { it["id"]!!.jsonPrimitive.content == later.id.uuid.toString() })
                sender.cancelAndJoin()
            }
        }
    }
}
