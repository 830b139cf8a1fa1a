package com.dortano.offline.app

import com.dortano.core.common.AppPaths
import com.dortano.core.model.ChangeRecord
import com.dortano.core.model.SyncState
import com.dortano.core.network.SupabaseModule
import com.dortano.core.network.api.CategoryApi
import com.dortano.offline.data.RealtimeFeed
import com.dortano.offline.data.SubscriptionManager
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.SyncStateRepository
import com.dortano.offline.data.category.CategorySyncRepository
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SyncEngineTest {
    /**
     * JUnit supplies a new directory for each test, and the fixture keeps server storage and the
     * app's data there, so no cached state carries over between tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The row has no id. deleted_at is written as an explicit JSON null, so the row is a live
     * category.
     */
    private fun category(account: Uuid, name: String) = JsonObject(
        mapOf("account_id" to JsonPrimitive(account.toString()), "name" to JsonPrimitive(name), "deleted_at" to JsonPrimitive(null as String?)),
    )

    @Test
    fun catchUpSyncPagesBothTablesAndResumesFromItsCursor() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            assertEquals(SyncResult.Success, fx.graph.categorySync.syncAccount(account))
            assertEquals(SyncResult.Success, fx.graph.commoditySync.syncAccount(account))
            assertEquals(3, fx.graph.categoryDao.getAll(account).size)
            assertEquals(4, fx.graph.commodityDao.getAllByAccount(account).size)
            // The expected cursor is the row greatest by modified_at, with id breaking ties, both
            // compared as text.
            val last = fx.server.rows("category").maxWith(compareBy({ it["modified_at"]!!.jsonPrimitive.content }, { it["id"]!!.jsonPrimitive.content }))
            assertEquals(last["id"]!!.jsonPrimitive.content, fx.graph.cacheDatabase.getSyncEntity(account, "category")?.lastId)
            // A table with no rows still keeps when its fetch last succeeded.
            assertEquals(SyncResult.Success, fx.graph.vehicleSync.syncAccount(account))
            // The vehicle job must record lastSuccessAt even though its fetch returned nothing.
            assertNotNull(fx.graph.syncStateRepository.observeSyncItems(account).first().single { it.job == "vehicle" }.lastSuccessAt)

            // A row dropped from the cache alone stays dropped: the second run asks only for rows
            // changed after the cursor.
            val kept = fx.graph.categoryDao.getAll(account)
            // Deleting here touches only the cache. The server row stays unchanged, so a
            // cursor-based sync has no reason to send it again.
            fx.graph.categoryDao.deleteById(kept[0].id.uuid!!)
            val deleted = kept[1].id.uuid.toString()
            // Soft-deletes the second row on the server. The next sync must see the deletion and
            // drop that row from the cache.
            fx.server.update("category", deleted, JsonObject(mapOf("deleted_at" to JsonPrimitive(Clock.System.now().toString()))))
            fx.server.insert("category", category(account, "Wire"))

            assertEquals(SyncResult.Success, fx.graph.categorySync.syncAccount(account))

            // kept[0] stays gone, kept[1] is removed as deleted, kept[2] stays and Wire is added.
            // Both sides are sorted, so the DAO's order does not matter.
            assertEquals(listOf(kept[2].name, "Wire").sorted(), fx.graph.categoryDao.getAll(account).map { it.name }.sorted())
        }
    }

    @Test
    fun aRowWrittenOnTheServerReachesTheCacheLive() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
            fx.graph.networkMonitor.markOnline()
            val subscription = launch(Dispatchers.IO) { fx.graph.subscriptionManager.subscribe(account) { } }
            // The insert must wait until subscribed turns true, so that it happens while the
            // channel is listening.
            fx.graph.subscriptionManager.subscribed.await { it }
            assertTrue(fx.graph.authStateHolder.authenticated.value)

            fx.server.insert("category", category(account, "Cast iron"))

            // Fails after the default 20 seconds if the row never reaches the cache.
            fx.graph.categoryDao.observe(account).await { rows -> rows.any { it.name == "Cast iron" } }
            val jobs = setOf("category", "commodity")
            // The test waits until both jobs are Idle before reading them. Their order and their
            // non-null completed and success times then show that each ran successfully.
            val states = fx.graph.syncStateRepository.observeSyncItems(account)
                .await { items -> items.filter { it.job in jobs }.all { it.state == SyncState.Idle } }.filter { it.job in jobs }
            assertEquals(listOf("category", "commodity"), states.map { it.job })
            assertTrue(states.all { it.state == SyncState.Idle && it.lastCompletedAt != null && it.lastSuccessAt != null })
            // runBlocking waits for its children, so both long-running jobs are cancelled and
            // joined here; otherwise the test would never return.
            subscription.cancelAndJoin()
            monitor.cancelAndJoin()
        }
    }

    @Test
    fun aServerErrorIsReportedAndNotRetried() {
        // The seed drops the commodity table, so the server answers commodity requests with an
        // error while category still works.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "commodity") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                // Holds the first ChangeRecord passed to subscribe's callback. It must arrive
                // within 5 seconds and resolve to a non-null value.
                val refused = CompletableDeferred<ChangeRecord>()
                val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
                fx.graph.networkMonitor.markOnline()
                val subscription = launch(Dispatchers.IO) { fx.graph.subscriptionManager.subscribe(account) { refused.complete(it) } }

                // Waits for both outcomes: some job has failed and category has completed.
                // Asserting earlier could see a half-finished state.
                val states = fx.graph.syncStateRepository.observeSyncItems(account)
                    .await { items -> items.any { it.state is SyncState.Failed } && items.single { it.job == "category" }.lastCompletedAt != null }

                assertEquals(SyncState.Failed::class, states.single { it.job == "commodity" }.state::class)
                // A server error is marked not retryable, unlike the connection failure in the
                // reconnect test.
                assertFalse((states.single { it.job == "commodity" }.state as SyncState.Failed).retryable)
                assertEquals(SyncState.Idle, states.single { it.job == "category" }.state)
                assertNotNull(withTimeout(5.seconds) { refused.await() }.resolve())
                // The monitor stays healthy, so a server's refusal is not treated as a lost
                // connection.
                assertTrue(fx.graph.networkMonitor.healthy.value)
                subscription.cancelAndJoin()
                monitor.cancelAndJoin()
            }
        }
    }

    @Test
    fun aFeedThatThrowsLeavesTheOtherFeedsToFinish() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            // This feed's loadState always throws, which checks that one failing feed does not
            // stop the others.
            val broken = object : RealtimeFeed {
                override val channelName = "broken"
                override fun observeChanges(channel: RealtimeChannel, now: Uuid) = emptyFlow<PostgresAction>()
                override suspend fun loadState(key: Uuid): SyncResult = error("unreadable row")
            }
            val feeds = setOf(fx.graph.categorySync, broken)
            val states = SyncStateRepository(feeds, fx.graph.cacheDatabase)
            val manager = SubscriptionManager(feeds, fx.graph.supabase, fx.graph.networkMonitor, fx.graph.changeDao, states, Dispatchers.IO)
            val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
            fx.graph.networkMonitor.markOnline()
            val subscription = launch(Dispatchers.IO) { manager.subscribe(account) { } }
            manager.subscribed.await { it }

            // Reads the states once, right after subscribed turns true. Both feeds' states are
            // therefore expected to be recorded by then.
            val items = states.observeSyncItems(account).first()
            // The thrown message becomes a retryable Failed state, while the category feed still
            // ends Idle.
            assertEquals(listOf(SyncState.Failed("unreadable row", true), SyncState.Idle), items.map { it.state })
            subscription.cancelAndJoin()
            monitor.cancelAndJoin()
        }
    }

    @Test
    fun aNetworkErrorIsRetriedThroughAReconnect() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            // The feed asks a server that is not there, while the realtime channel is up.
            val gone = ServerSocket(0).use { it.localPort }
            val unreachable = SupabaseModule.createClient(AppPaths("http://127.0.0.1:$gone", fx.user.id, dir.path))
            // The category feed fetches through the unreachable client, while the manager keeps
            // the fixture's working client for the realtime channel.
            val feeds = setOf(CategorySyncRepository(fx.graph.categoryDao, CategoryApi(unreachable), fx.graph.cacheDatabase))
            val states = SyncStateRepository(feeds, fx.graph.cacheDatabase)
            val manager = SubscriptionManager(feeds, fx.graph.supabase, fx.graph.networkMonitor, fx.graph.changeDao, states, Dispatchers.IO)
            val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
            fx.graph.networkMonitor.markOnline()
            val subscription = launch(Dispatchers.IO) { manager.subscribe(account) { } }
            manager.connected.await { it }

            // This wait has a longer 30-second timeout than the default.
            val failed = states.observeSyncItems(account).await(30) { items -> items.single().state is SyncState.Failed }

            // A connection failure carries no message and is marked retryable.
            assertEquals(SyncState.Failed(null, true), failed.single().state)
            // The reconnect drops the health flag; the monitor then finds the server again.
            fx.graph.networkMonitor.healthy.await { !it }
            fx.graph.networkMonitor.healthy.await { it }
            subscription.cancelAndJoin()
            monitor.cancelAndJoin()
        }
    }
}
