package com.dortano.offline.app

import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.BuyerId
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.LocationId
import com.dortano.core.model.LocationSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.offline.data.SyncResult
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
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
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.leads.LeadsSeed
import standin.leads.LeadsStandIn

/** The account, buyers, carriers, customers, vehicles, locations, users and leads. */
class PeopleAndPlacesTest {
    @TempDir
    lateinit var dir: File

    private val address = Address("1 Dock Rd", null, "Portland", "OR", "97209", "US")

    private fun row(vararg columns: Pair<String, Any?>) = JsonObject(
        columns.associate { (k, v) -> k to if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v?.toString()) },
    )

    private fun customer(account: Uuid, given: String?, family: String?, phone: String? = null) = CustomerSave(
        CustomerId(Uuid.random()), AccountId(account), family, given, null, null, null, null, null, null,
        null, null, null, null, null, null, phone, null, false, null, Clock.System.now(),
    )

    private fun vehicle(account: Uuid, customer: CustomerId, plate: String) = VehicleSave(
        VehicleId(Uuid.random()), AccountId(account), customer, plate, "OR", "Ford", "F-150", "Red", 2012, null, null,
    )

    /** Every item of this paged flow, read as a list scrolled to its end would read them. */
    private suspend fun <T : Any> Flow<PagingData<T>>.loadAll(): List<T> = coroutineScope {
        val presenter = object : PagingDataPresenter<T>(Dispatchers.Unconfined) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {}
        }
        val collecting = launch { collectLatest { presenter.collectFrom(it) } }
        try {
            withTimeout(20.seconds) {
                while (presenter.loadStateFlow.value?.let { it.refresh is LoadState.NotLoading && it.append.endOfPaginationReached } != true) {
                    if (presenter.size > 0) presenter[presenter.size - 1]
                    delay(20)
                }
                presenter.snapshot().items
            }
        } finally {
            collecting.cancel()
        }
    }

    @Test
    fun theAccountIsFetchedWhenNotCachedThenReadFromTheCacheAndKeptByItsFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            assertNull(fx.graph.accountDao.get(account))

            val loaded = assertIs<SyncOutcome.Success<com.dortano.core.model.Account>>(fx.graph.accountSource.loadState(account)).value
            assertEquals("Harbor Street Recycling", loaded.name)
            assertEquals("USD", loaded.currency.code)
            assertEquals(UserId(fx.user.id.let(Uuid::parse)), loaded.owner)

            // Cached now: a server edit is not seen by loadState, only through the account's realtime feed.
            fx.server.update("account", account.toString(), row("name" to "Harbor St Metals"))
            assertEquals("Harbor Street Recycling", (fx.graph.accountSource.loadState(account) as SyncOutcome.Success).value.name)
            val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
            fx.graph.networkMonitor.markOnline()
            val subscription = launch(Dispatchers.IO) { fx.graph.subscriptionManager.subscribe(account) { } }
            fx.graph.accountSource.observe(account).await { it?.name == "Harbor St Metals" }
            fx.graph.subscriptionManager.subscribed.await { it }
            fx.server.update("account", account.toString(), row("name" to "Harbor Metals Co"))
            fx.graph.accountSource.observe(account).await { it?.name == "Harbor Metals Co" }
            subscription.cancelAndJoin()
            monitor.cancelAndJoin()
        }
    }

    @Test
    fun accountSettingsGoToTheServerFirstThenTheCache() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.accountSource.loadState(account)
            val owner = Uuid.parse(fx.user.id)
            val outcome = fx.graph.accountSource.updateAccount(
                account, owner, "Harbor Metals", "+1 503 555 0199", "desk@harbor.example", address, Money(5),
                "Thanks!", "hsr-leads", "secret", 9001, true, false,
            )

            assertEquals(SyncOutcome.Success(Unit), outcome)
            val server = fx.serverRow("account", account)
            assertEquals("Harbor Metals", server["name"]!!.jsonPrimitive.content)
            assertEquals("9001", server["leads_store_id"]!!.jsonPrimitive.content)
            val cached = fx.graph.accountSource.observe(account).await { it?.name == "Harbor Metals" }!!
            assertEquals(listOf("Thanks!", "hsr-leads", "1 Dock Rd"), listOf(cached.signatureMessage, cached.leadsUsername, cached.address.address1))
            assertEquals(Money(5), cached.roundingIncrement)
            assertEquals(false, cached.cashDrawerEnabled)
        }
    }

    @Test
    fun aSavedBuyerIsCachedPagedAndSentAndServerBuyersArriveThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val save = BuyerSave(BuyerId(Uuid.random()), AccountId(account), "Pacific Steel", "A-17", null,
                "9 Mill Rd", null, "Tacoma", "WA", "98401", "US", "+1 253 555 0100", "buy@pacific.example")
            fx.graph.buyerRepository.saveBuyer(account, save)

            assertEquals("Pacific Steel", fx.graph.buyerRepository.getBuyer(save.id.uuid!!).name)
            assertEquals("Tacoma", fx.graph.buyerRepository.observeBuyer(save.id.uuid!!).first().address.town)
            fx.sendAll(account)
            assertEquals("A-17", fx.serverRow("buyer", save.id.uuid)["account_number"]!!.jsonPrimitive.content)

            val other = fx.server.insert("buyer", row("account_id" to account, "name" to "Coastal Alloys"))
            assertEquals(SyncResult.Success, fx.graph.buyerSync.syncAccount(account))
            val names = fx.graph.buyerRepository.observeBuyerPages(account, 1).loadAll().map { it.name }
            assertEquals(listOf("Coastal Alloys", "Pacific Steel"), names)
            assertEquals(other["id"]!!.jsonPrimitive.content, fx.graph.cacheDatabase.getSyncEntity(account, "buyer")?.lastId)
        }
    }

    @Test
    fun aSavedCarrierIsCachedPagedAndSentAndServerCarriersArriveThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val save = CarrierSave(CarrierId(Uuid.random()), AccountId(account), "Rose City Freight", null, "TX-9",
                null, null, "Portland", "OR", null, "US", "+1 503 555 0111", null)
            fx.graph.carrierStore.saveCarrier(account, save)

            assertEquals("+1 503 555 0111", fx.graph.carrierStore.fetchCarrier(save.id.uuid!!).phone)
            assertEquals("Rose City Freight", fx.graph.carrierStore.observeCarrier(save.id.uuid!!).first().name)
            fx.sendAll(account)
            assertEquals("TX-9", fx.serverRow("carrier", save.id.uuid)["tax_id"]!!.jsonPrimitive.content)

            fx.server.insert("carrier", row("account_id" to account, "name" to "Bridge Haulage", "phone_number" to "555-0122"))
            assertEquals(SyncResult.Success, fx.graph.carrierSync.syncAccount(account))
            val carriers = fx.graph.carrierStore.pagedCarriers(account, 1).loadAll()
            assertEquals(listOf("Bridge Haulage" to "555-0122", "Rose City Freight" to "+1 503 555 0111"), carriers.map { it.name to it.phone })
        }
    }

    @Test
    fun customerEditsAreCachedAndSentAndServerChangesAndDeletionsArriveThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val store = fx.graph.customerStore
            val kept = customer(account, "Ann", "Lee")
            val dropped = customer(account, "Bo", "Park")
            store.saveCustomer(account, kept)
            store.saveCustomer(account, dropped)
            val priceList = Uuid.random()
            store.updateCustomerPriceList(kept.id.uuid!!, priceList, account)
            store.deleteCustomer(account, dropped.id.uuid!!)

            assertEquals(priceList, store.observeCustomer(kept.id.uuid!!).first().priceListId?.uuid)
            assertNull(store.getCustomer(dropped.id.uuid!!))
            fx.sendAll(account)
            assertEquals(priceList.toString(), fx.serverRow("customer", kept.id.uuid)["price_list_id"]!!.jsonPrimitive.content)
            assertTrue(fx.serverRow("customer", dropped.id.uuid)["deleted_at"]!!.jsonPrimitive.content.isNotEmpty())

            fx.server.update("customer", kept.id.uuid.toString(), row("deleted_at" to Clock.System.now()))
            val added = fx.server.insert("customer", row("account_id" to account, "given_names" to "Cy", "family_name" to "Ortiz",
                "banned" to false, "created_at" to Clock.System.now()))
            assertEquals(SyncResult.Success, fx.graph.customerSync.syncAccount(account))
            assertNull(store.getCustomer(kept.id.uuid!!))
            assertEquals("Ortiz", store.getCustomer(Uuid.parse(added["id"]!!.jsonPrimitive.content))?.familyName)
        }
    }

    @Test
    fun customerSearchMatchesUpToThreeWordsOverNamesAndPhoneAndSearchesByName() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val store = fx.graph.customerStore
            listOf(
                customer(account, "Ann", "Lee", "503 555 0101"),
                customer(account, "Lee", "Annis", "503 555 0102"),
                customer(account, "Ann", "Moss", "360 555 0103"),
                customer(account, "Leeann", "Park", "503 555 0104"),
                customer(Uuid.random(), "Ann", "Lee", "503 555 0105"),
            ).forEach { store.saveCustomer(account, it) }
            suspend fun search(query: String?) =
                store.searchCustomers(account, query, null, 1).loadAll().map { "${it.givenNames} ${it.familyName}" }

            // Two words match the given and family names in either order; the third the phone.
            assertEquals(listOf("Lee Annis", "Ann Lee"), search("Ann Lee"))
            assertEquals(listOf("Ann Lee"), search("Ann Lee 0101"))
            assertEquals(listOf("Lee Annis", "Ann Lee", "Ann Moss", "Leeann Park"), search(null))
            assertEquals(listOf("Ann Moss"), store.searchByWords(account, "%Ann%", "%", "360%").map { it.givenNames + " " + it.familyName })
            assertEquals(listOf("Ann Moss"), store.searchByName(account, "moss").map { it.givenNames + " " + it.familyName })
        }
    }

    @Test
    fun vehiclesAreSavedReadAndMovedToAnotherCustomerAndServerVehiclesArriveThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val vehicles = fx.graph.vehicleDataSource
            val (from, to, other) = List(3) { CustomerId(Uuid.random()) }
            val moved = listOf(vehicle(account, from, "ABC123"), vehicle(account, from, "ABC124"))
            val untouched = vehicle(account, other, "XYZ999")
            (moved + untouched).forEach { vehicles.saveVehicle(it, account) }

            vehicles.replaceCustomerOnVehicles(from.uuid!!, to.uuid!!, account)

            assertEquals(listOf("ABC123", "ABC124"), vehicles.observeByCustomers(listOf(to)).first().map { it.plateNumber })
            assertEquals(emptyList(), vehicles.observeByCustomers(listOf(from)).first())
            assertEquals(other, vehicles.getVehicle(untouched.id.uuid!!)?.customerId)
            fx.sendAll(account)
            assertEquals(setOf(to.uuid.toString()), moved.map { fx.serverRow("vehicle", it.id.uuid)["customer_id"]!!.jsonPrimitive.content }.toSet())
            assertEquals(other.uuid.toString(), fx.serverRow("vehicle", untouched.id.uuid)["customer_id"]!!.jsonPrimitive.content)

            fx.server.update("vehicle", untouched.id.uuid.toString(), row("color" to "Blue"))
            assertEquals(SyncResult.Success, fx.graph.vehicleSync.syncAccount(account))
            assertEquals("Blue", vehicles.getVehicle(untouched.id.uuid!!)?.color)
        }
    }

    private fun location(account: Uuid, name: String) = LocationSave(LocationId(Uuid.random()), AccountId(account), name,
        "1200 Harbor St", null, "Portland", "OR", "97209", "US", null, null, null)

    @Test
    fun aLocationIsSavedOnTheServerThenCachedAndServerLocationsArriveThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val save = location(account, "Yard A")
            assertEquals(SyncOutcome.Success(Unit), fx.graph.locationStore.saveLocation(save))

            assertEquals("Yard A", fx.serverRow("location", save.id.uuid)["name"]!!.jsonPrimitive.content)
            assertEquals("Portland", fx.graph.locationStore.getLocation(save.id.uuid!!)?.address?.town)
            fx.server.insert("location", row("account_id" to account, "name" to "Yard B"))
            assertEquals(SyncResult.Success, fx.graph.locationSync.syncAccount(account))
            assertEquals(listOf("Yard A", "Yard B"), fx.graph.locationStore.observeLocation(account).first().map { it.name })
        }
    }

    @Test
    fun aServerRefusalLeavesTheCacheAsItWas() {
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "location" - "user") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                assertIs<SyncOutcome.Failure>(fx.graph.locationStore.saveLocation(location(account, "Yard C")))
                assertEquals(emptyList(), fx.graph.locationStore.observeLocation(account).first())

                val created = fx.graph.userRepository.createUser(account, "Dana", "555-0130", null, "dana@example.com", Uuid.random(), setOf(UserRole.CASHIER))
                assertIs<SyncOutcome.Failure>(created)
                assertEquals(emptyList(), fx.graph.userRepository.observeUserRoles(account).first())
            }
        }
    }

    @Test
    fun usersAreCreatedAndUpdatedOnTheServerThenCachedAndArriveWithTheirRolesThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val users = fx.graph.userRepository
            fx.graph.accountSource.loadState(account)
            assertEquals(SyncResult.Success, fx.graph.userSync.syncAccount(account))
            val owner = users.getUser(UserId(Uuid.parse(fx.user.id)))!!
            assertEquals(Triple("Olivia Owner", setOf(UserRole.ADMIN), true), Triple(owner.name, owner.roleIds, owner.isOwner))

            val created = users.createUser(account, "Dana", "555-0130", "Reyes", "dana@example.com", Uuid.random(), setOf(UserRole.CASHIER))
            val id = assertIs<SyncOutcome.Success<UserId>>(created).value
            assertEquals("Dana Reyes", fx.serverRow("user", id.uuid)["name"]!!.jsonPrimitive.content)
            assertEquals(setOf(UserRole.CASHIER), users.observeUser(id).first().roleIds)

            val updated = users.updateUser(id, "Ana", "Ruiz", Uuid.random(), setOf(UserRole.WEIGHMASTER, UserRole.CASHIER))
            assertEquals(SyncOutcome.Success(Unit), updated)
            val user = users.observeUser(id).await { it.roleIds.size == 2 }
            assertEquals(Triple("Ana Ruiz", "dana@example.com", "Ana Ruiz"), Triple(user.name, user.email, fx.serverRow("user", id.uuid)["name"]!!.jsonPrimitive.content))
            assertEquals(setOf("CASHIER", "WEIGHMASTER"), fx.server.rows("user_role").filter { it["user_id"]!!.jsonPrimitive.content == id.uuid.toString() }
                .map { it["role_id"]!!.jsonPrimitive.content }.toSet())
            assertEquals(2, users.observeUserRoles(account).first().size)
        }
    }

    @Test
    fun aLeadAndTheDoNotBuyListForACustomerComeFromTheLeadsService() = StandInFixture(dir).use { fx ->
        val leads = LeadsStandIn(LeadsSeed.load(File("stubs/standin/leads/seed.json")))
        fx.graph.leadsUrl = "http://127.0.0.1:${leads.start()}"
        try {
            runBlocking {
                val account = fx.signIn()
                val repository = fx.graph.leadRepository
                assertEquals("HSR-000123", repository.getLeadById(Uuid.parse("5d0c9b8a-7e6f-4a3b-9c2d-1e0f9a8b7c61"))?.transactionNumber)
                assertNull(repository.getLeadById(Uuid.random()))

                val marsh = customer(account, "victor", "MARSH")
                fx.graph.customerStore.saveCustomer(account, marsh)
                val key = fx.graph.customerStore.getCustomer(marsh.id.uuid!!)!!
                val listed = assertIs<SyncOutcome.Success<List<com.dortano.core.model.leads.DoNotBuy>>>(repository.getDoNotBuys(key)).value
                assertEquals(listOf("DNB-7731"), listed.map { it.id })
                assertEquals(SyncOutcome.Success(emptyList()), repository.getDoNotBuys(key.copy(familyName = "Lee")))
            }
        } finally {
            leads.stop()
        }
    }
}
