/*
 * Exercises the catalogue repositories end to end. Each test opens a fixture over a temporary
 * directory and signs in to get an account id. It then pulls server data into the local cache
 * through a sync object, and checks both the repository reads and the fixture's server rows.
 * Categories and commodities are checked on the server and then in the cache. Quick words and
 * realtime delivery are checked through the subscription manager. Tests that drop a table from the
 * default seed expect writes to that table to be refused and the cache to stay as it was.
 */
package com.dortano.offline.app

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.QuickWordSave
import com.dortano.core.model.SyncOutcome
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableId
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.supabase.row
import com.dortano.offline.data.SyncResult
import com.dortano.offline.data.commodity.CommodityMapper
import com.dortano.offline.data.quickword.toEntity
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CatalogueTest {
    /**
     * JUnit gives each test a fresh temporary directory, so each fixture starts from its own
     * files.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Ids of rows in the default seed that the assertions compare against; for example, ferrous is
     * the id of the Ferrous category.
     */
    private val ferrous = Uuid.parse("0b7e5f6a-1d2c-4e3b-8a9f-2c1d0e9f8a01")
    private val nonFerrous = Uuid.parse("0b7e5f6a-1d2c-4e3b-8a9f-2c1d0e9f8a02")
    private val copper = Uuid.parse("c4f1a2b3-7e6d-4a5b-9c8d-3e2f1a0b9c02")
    private val standardList = Uuid.parse("9e1d2c3b-4a5f-4e6d-8c7b-0a1b2c3d4e01")
    private val yard = Uuid.parse("5d6e7f80-1a2b-4c3d-9e8f-0a1b2c3d4e51")

    @Test
    fun categoriesAreReadFromTheCacheAndSavedAndDeletedOnTheServerFirst() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            // The account sync copies the three seeded categories into the cache, and
            // observeCategories returns them in this order.
            fx.graph.categorySync.syncAccount(account)
            val categories = fx.graph.categoryRepository
            assertEquals(listOf("Ferrous", "Non-Ferrous", "Vehicles"), categories.observeCategories(account).first().map { it.name })
            assertEquals(ferrous, categories.getCategoryByName(account, "Ferrous")?.id?.uuid)

            val wire = CategorySave(CategoryId(Uuid.random()), AccountId(account), "Wire", "#000000", "#FFFFFF")
            // The save is checked first on the server row and then in the cache, matching the
            // test's claim that the server is written first.
            assertEquals(SyncOutcome.Success(Unit), categories.saveCategory(wire))
            assertEquals("Wire", fx.serverRow("category", wire.id.uuid!!)["name"]!!.jsonPrimitive.content)
            assertEquals("Wire", categories.getCategory(wire.id.uuid!!)?.name)

            // Deleting sets deleted_at on the server row instead of removing it, and drops the
            // category from the cache, leaving the account with three.
            assertEquals(SyncOutcome.Success(Unit), categories.deleteCategory(wire.id.uuid!!))
            assertNotNull(fx.serverRow("category", wire.id.uuid!!)["deleted_at"]?.jsonPrimitive?.content)
            assertNull(categories.getCategory(wire.id.uuid!!))
            assertEquals(3, categories.getCategories(account).size)
        }
    }

    @Test
    fun aCategoryNameOverFiftyCharactersOrARefusedSaveNeverReachesTheCache() {
        // The default seed without the category table; with it, the test expects a category save
        // to come back as a Failure.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "category") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                val categories = fx.graph.categoryRepository
                // A 51-character name is one past the fifty-character limit and throws
                // IllegalArgumentException instead of returning a Failure.
                assertFailsWith<IllegalArgumentException> {
                    categories.saveCategory(CategorySave(CategoryId(Uuid.random()), AccountId(account), "x".repeat(51), null, null))
                }
                val refused = CategorySave(CategoryId(Uuid.random()), AccountId(account), "Brass", null, null)
                assertIs<SyncOutcome.Failure>(categories.saveCategory(refused))
                // A refused save leaves nothing in the cache.
                assertNull(categories.getCategory(refused.id.uuid!!))
            }
        }
    }

    @Test
    fun commoditiesAreSearchedReadAndObservedFromTheCache() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.categorySync.syncAccount(account)
            fx.graph.commoditySync.syncAccount(account)
            val commodities = fx.graph.commodityRepository
            // Another account's copper, and a copper of this account that is not bought.
            val pipe = CommoditySave(
                CommodityId(Uuid.random()), AccountId(Uuid.random()), "Copper Pipe", null, CategoryId(Uuid.random()),
                UnitOfMeasure.POUND, false, null, null, true, true, false,
            )
            // Both rows go straight into the DAO, bypassing the server. pipe belongs to another
            // account; wire belongs to this account but is not purchasable.
            fx.graph.commodityDao.insert(CommodityMapper.saveToEntity(pipe))
            val wire = pipe.copy(id = CommodityId(Uuid.random()), accountId = AccountId(account), name = "Copper Wire", categoryId = CategoryId(ferrous), purchasable = false)
            fx.graph.commodityDao.insert(CommodityMapper.saveToEntity(wire))

            // For "cop", observeSearch finds only Bare Bright Copper, so it leaves out both the
            // other account's pipe and the unpurchasable wire. observeSearchAll still includes the
            // wire.
            assertEquals(listOf("Bare Bright Copper"), commodities.observeSearch(account, "cop").first().map { it.name })
            assertEquals(listOf("Aluminum Cans", "Complete Car"), commodities.observeSearchAll(account, "ca").first().map { it.name })
            assertEquals(listOf("Bare Bright Copper", "Copper Wire"), commodities.observeSearchAll(account, "cop").first().map { it.name })
            // A null term returns all four purchasable commodities of this account.
            assertEquals(4, commodities.observeSearch(account, null).first().size)
            val one = commodities.getCommodity(copper)
            // The single commodity read carries its category's name and its unit of measure.
            assertEquals("Non-Ferrous" to UnitOfMeasure.POUND, one.categoryName to one.unitOfMeasure)
            assertEquals("Bare Bright Copper", commodities.observeCommodity(copper).first().name)
            val nonFerrousLists = listOf(
                commodities.getCommodities(nonFerrous), commodities.observeCommodities(nonFerrous).first(),
                commodities.observeCommodityGroup(nonFerrous).first(), commodities.observeCommodityTree(nonFerrous).first(),
            )
            // Four ways of reading the Non-Ferrous commodities, one-shot and observed, must agree:
            // each gives Aluminum Cans then Bare Bright Copper.
            assertEquals(List(4) { listOf("Aluminum Cans", "Bare Bright Copper") }, nonFerrousLists.map { list -> list.map { it.name } })
        }
    }

    @Test
    fun aCommodityIsSavedAndDeletedOnTheServerFirstAndAServerDeleteArrivesThroughTheFeed() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.commoditySync.syncAccount(account)
            val commodities = fx.graph.commodityRepository
            val brass = CommoditySave(
                CommodityId(Uuid.random()), AccountId(account), "Yellow Brass", "Brass", CategoryId(nonFerrous),
                UnitOfMeasure.POUND, false, null, null, true, true, false,
            )
            assertEquals(SyncOutcome.Success(Unit), commodities.saveCommodity(brass))
            // The cached copy read back equals the saved value, and the server row holds its
            // button name.
            assertEquals(brass, commodities.getCommoditySave(brass.id.uuid!!))
            assertEquals("Brass", fx.serverRow("commodity", brass.id.uuid!!)["button_name"]!!.jsonPrimitive.content)

            // syncCommodity on the new id ends with deleted_at set on the server row and four
            // commodities cached for the account.
            assertEquals(SyncOutcome.Success(Unit), commodities.syncCommodity(brass.id.uuid!!))
            assertNotNull(fx.serverRow("commodity", brass.id.uuid!!)["deleted_at"]?.jsonPrimitive?.content)
            assertEquals(4, fx.graph.commodityDao.getAllByAccount(account).size)

            // A delete made only on the server reaches the cache through the next account sync,
            // which removes copper and leaves three.
            fx.server.update("commodity", copper.toString(), row("deleted_at" to Clock.System.now()))
            assertEquals(SyncResult.Success, fx.graph.commoditySync.syncAccount(account))
            assertNull(fx.graph.commodityDao.getById(copper))
            assertEquals(3, fx.graph.commodityDao.getAllByAccount(account).size)
        }
    }

    @Test
    fun priceListsAndItemsWithTheirTiersArriveThroughTheirFeeds() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.commoditySync.syncAccount(account)
            assertEquals(SyncResult.Success, fx.graph.priceListSync.syncAccount(account))
            // loadState on the item sync also brings in the price variables, as the check at the
            // end shows.
            assertEquals(SyncResult.Success, fx.graph.priceListItemSync.loadState(account))
            val lists = fx.graph.priceListRepository

            assertEquals(listOf("Standard"), lists.observePriceLists(account).first().map { it.name })
            assertEquals(SyncOutcome.Success(standardList), lists.getPriceListId(account).map { it?.uuid })
            val items = lists.searchPriceListItems("copper", nonFerrous, standardList).first()
            assertEquals("Bare Bright Copper", items.single().commodityName)
            // The copper item in the standard list has two tiers starting at weights 0 and 50000.
            // The same text under the Ferrous category finds nothing, so the category filters the
            // search.
            assertEquals(listOf(Weight(0), Weight(50000)), items.single().tiers.map { it.minWeight })
            assertEquals(emptyList(), lists.searchPriceListItems("copper", ferrous, standardList).first())
            // The item feed first brings the price variables in.
            assertEquals(1, fx.graph.priceVariableRepository.getValuesAt(account, Clock.System.now()).size)

            // Marking the list deleted on the server and then syncing empties the cached lists.
            fx.server.update("price_list", standardList.toString(), row("deleted_at" to Clock.System.now()))
            fx.graph.priceListSync.syncAccount(account)
            assertEquals(emptyList(), lists.fetchPriceLists(account))
        }
    }

    @Test
    fun aCreatedListAndASavedItemGiveThePriceOfTheTierItsWeightFallsIn() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.commoditySync.syncAccount(account)
            val lists = fx.graph.priceListRepository
            // createPriceList returns the new list's id on success, and both the server row and
            // the local fetch show its name.
            val listId = assertIs<SyncOutcome.Success<PriceListId>>(lists.createPriceList(account, "Contractors", false)).value
            assertEquals("Contractors", fx.serverRow("price_list", listId.uuid!!)["name"]!!.jsonPrimitive.content)
            assertEquals(listOf("Contractors"), lists.fetchPriceLists(account).map { it.name })

            val item = PriceListItemSave(
                PriceListItemId(Uuid.random()), listId, CommodityId(copper), AccountId(account),
                Instant.parse("2026-01-01T00:00:00Z"), PricingUnit.POUND,
            )
            // The first tier covers 0 up to 1000; the second starts at 1000 and has no upper
            // bound.
            val tiers = listOf(
                PriceTierSave(item.id, Weight(0), Weight(1000), "COPPER * 0.80"),
                PriceTierSave(item.id, Weight(1000), null, "COPPER * 0.95"),
            )
            assertEquals(SyncOutcome.Success(Unit), lists.savePriceListItem(item, tiers))
            assertEquals(2, fx.server.rows("price_tier").count { it["price_list_item_id"]!!.jsonPrimitive.content == item.id.uuid.toString() })

            val now = Clock.System.now()
            // Weight 999 falls in the first tier and 1000 in the second, so a tier's lower bound
            // is inclusive and its upper bound exclusive. 5000 lands in the open tier and reports
            // the item's POUND unit.
            assertEquals("COPPER * 0.80", lists.recordWeight(listId.uuid!!, copper, 999, now)?.price)
            assertEquals("COPPER * 0.95", lists.recordWeight(listId.uuid!!, copper, 1000, now)?.price)
            assertEquals(PricingUnit.POUND, lists.recordWeight(listId.uuid!!, copper, 5000, now)?.pricingUnit)
            // Nothing applies before the item's effective date.
            assertNull(lists.recordWeight(listId.uuid!!, copper, 5000, Instant.parse("2025-12-31T00:00:00Z")))
        }
    }

    @Test
    fun aPriceVariableIsSavedAndItsValueSwitchesAtItsEffectiveDate() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            fx.graph.commoditySync.syncAccount(account)
            fx.graph.priceListItemSync.loadState(account)
            val variables = fx.graph.priceVariableRepository

            val saved = variables.save(PriceVariableSave(PriceVariableId(Uuid.random()), "BRASS", PriceVariableValue(210), true))
            // Saving BRASS returns the stored variable. The server row carries the signed-in
            // account even though PriceVariableSave is given no account.
            assertEquals("BRASS", assertIs<SyncOutcome.Success<PriceVariable>>(saved).value.name)
            assertEquals(account.toString(), fx.server.rows("price_variable").single { it["variable_name"]!!.jsonPrimitive.content == "BRASS" }["account_id"]!!.jsonPrimitive.content)
            assertEquals(listOf("BRASS", "COPPER"), variables.getValuesAt(account, Clock.System.now()).keys.sorted())
            // findFormulasUsing for copper returns the two seeded copper tiers; brass, just saved,
            // appears in no formula.
            assertEquals(listOf(Weight(0), Weight(50000)), variables.findFormulasUsing(account, "copper").map { it.minWeight }.sortedBy { it.value })
            assertEquals(emptyList(), variables.findFormulasUsing(account, "brass"))

            // The new COPPER value takes effect only at switchAt, two seconds ahead, so the
            // observer can first emit the old value.
            val switchAt = Clock.System.now() + 2.seconds
            fx.server.insert(
                "price_variable",
                row(
                    "account_id" to account, "variable_name" to "COPPER", "current_value" to 400, "description" to "",
                    "effective_date" to switchAt, "deleted" to false,
                ),
            )
            assertEquals(SyncResult.Success, fx.graph.priceVariableSync.syncAccount(account))
            // take(2) waits for two emissions, 385 before switchAt and 400 after it. So observeAll
            // emits again when an effective date passes, not only when rows change.
            val copperValues = variables.observeAll(account).take(2).toList().map { list -> list.single { it.name == "COPPER" }.value }
            assertEquals(listOf(PriceVariableValue(385), PriceVariableValue(400)), copperValues)
            assertTrue(Clock.System.now() >= switchAt)
            // A lookup one second before switchAt still sees the old value.
            assertEquals(PriceVariableValue(385), variables.getValuesAt(account, switchAt - 1.seconds)["COPPER"])
        }
    }

    @Test
    fun quickWordsAreWrittenLocallyFirstAndFetchedWholeOnSyncAndOnEachRealtimeChange() = StandInFixture(dir).use { fx ->
        runBlocking {
            val account = fx.signIn()
            val words = fx.graph.quickWordRepository
            assertEquals(SyncResult.Success, fx.graph.quickWordSync.loadState(account))
            // The yard location's seeded words arrive whole through loadState: Wet, then Painted.
            assertEquals(listOf("Wet", "Painted"), words.observeQuickWords(yard, account).first().map { it.value })

            val greasy = QuickWordSave(QuickWordId(Uuid.random()), AccountId(account), LocationId(yard), "c", "Greasy", null, null)
            assertEquals(SyncOutcome.Success(Unit), words.syncQuickWords(listOf(greasy), account))
            // syncQuickWords sends the new word to the server, which then holds three rows.
            assertEquals(3, fx.server.rows("quick_word").size)
            val wet = words.observeQuickWords(yard, account).first().first().id
            // Removing the first listed word, Wet, takes the server down to two rows.
            assertEquals(SyncOutcome.Success(Unit), words.removeQuickWord(wet, account))
            assertEquals(listOf("Painted", "Greasy"), words.observeQuickWords(yard, account).first().map { it.value })
            assertEquals(2, fx.server.rows("quick_word").size)

            // The monitor and the subscription run as child coroutines of runBlocking, so both
            // must be cancelled and joined at the end or runBlocking would never return.
            val monitor = launch(Dispatchers.IO) { fx.graph.networkMonitor.monitorNetwork() }
            fx.graph.networkMonitor.markOnline()
            val subscription = launch(Dispatchers.IO) { fx.graph.subscriptionManager.subscribe(account) { } }
            // The insert is made only after subscribed reports true, so the server change cannot
            // come before the subscription is listening.
            fx.graph.subscriptionManager.subscribed.await { it }
            fx.server.insert("quick_word", row("account_id" to account, "location_id" to yard, "rank" to "d", "value" to "Sealed"))
            // Returns once the observed list holds Sealed, which reached the cache through the
            // realtime change alone, with no sync call.
            words.observeQuickWords(yard, account).await { list -> list.any { it.value == "Sealed" } }
            subscription.cancelAndJoin()
            monitor.cancelAndJoin()
        }
    }

    @Test
    fun aRefusedQuickWordSaveOrRemovalIsRolledBack() {
        // Without the quick_word table the test expects both the save and the removal to be
        // refused, so the local-first changes must be undone.
        val seed = StandInFixture.defaultSeed.let { it.copy(tables = it.tables - "quick_word") }
        StandInFixture(dir, seed).use { fx ->
            runBlocking {
                val account = fx.signIn()
                val words = fx.graph.quickWordRepository
                val kept = QuickWordSave(QuickWordId(Uuid.random()), AccountId(account), LocationId(yard), "a", "Wet", null, null)
                // Wet is put straight into the DAO so there is a cached word to rename and remove.
                fx.graph.quickWordDao.insertAll(listOf(kept.toEntity()))

                val renamed = kept.copy(value = "Soaked")
                val added = QuickWordSave(QuickWordId(Uuid.random()), AccountId(account), LocationId(yard), "b", "Oily", null, null)
                // The batch both renames Wet and adds Oily. After the Failure the cache shows only
                // the original Wet, so neither change stays.
                assertIs<SyncOutcome.Failure>(words.syncQuickWords(listOf(renamed, added), account))
                assertEquals(listOf("Wet"), words.observeQuickWords(yard, account).first().map { it.value })

                // A refused removal puts the word back as well.
                assertIs<SyncOutcome.Failure>(words.removeQuickWord(kept.id, account))
                assertEquals(listOf("Wet"), words.observeQuickWords(yard, account).first().map { it.value })
            }
        }
    }
}
