package com.dortano.offline.app

import com.dortano.core.auth.AuthSessionStore
import com.dortano.core.common.AppPaths
import com.dortano.core.network.SupabaseModule
import com.dortano.core.network.api.CategoryApi
import com.dortano.core.network.api.CommodityApi
import com.dortano.core.network.api.PriceListApi
import com.dortano.core.network.supabase.AccountService
import com.dortano.core.network.supabase.BillOfLadingService
import com.dortano.core.network.supabase.BusinessClientService
import com.dortano.core.network.supabase.CategoryService
import com.dortano.core.network.supabase.CommodityService
import com.dortano.core.network.supabase.CustomerService
import com.dortano.core.network.supabase.ItemService
import com.dortano.core.network.supabase.PackageService
import com.dortano.core.network.supabase.PaymentService
import com.dortano.core.network.supabase.PriceApi
import com.dortano.core.network.supabase.PriceListService
import com.dortano.core.network.supabase.PriceListItemRemote
import com.dortano.core.network.supabase.PriceListRemote
import com.dortano.core.network.supabase.QuickWordApi
import com.dortano.core.network.supabase.ReconciliationService
import com.dortano.core.network.supabase.SupabaseAuthClient
import com.dortano.core.network.supabase.SupabasePictureUploader
import com.dortano.core.network.supabase.SupabasePriceVariableApi
import com.dortano.core.network.supabase.SupabaseQuickWordApi
import com.dortano.core.network.supabase.SupabaseRemoteSource
import com.dortano.core.network.supabase.TicketAuditService
import com.dortano.core.network.supabase.TicketService
import com.dortano.core.network.supabase.TillMovementService
import com.dortano.core.network.supabase.UserService
import com.dortano.core.network.supabase.VehicleService
import com.dortano.core.storage.FileStorage
import com.dortano.offline.data.AuthStateHolder
import com.dortano.offline.data.NetworkMonitor
import com.dortano.offline.data.RealtimeFeed
import com.dortano.offline.data.SubscriptionManager
import com.dortano.offline.data.SyncStateRepository
import com.dortano.offline.data.category.CategoryRepositoryImpl
import com.dortano.offline.data.category.CategorySyncRepository
import com.dortano.offline.data.commodity.CommodityRepository
import com.dortano.offline.data.commodity.CommoditySync
import com.dortano.offline.data.pricelist.PriceListRepository
import com.dortano.offline.data.pricelist.PriceListRepository2
import com.dortano.offline.data.pricelist2.PriceListItemRepository
import com.dortano.offline.data.pricevariable.OfflinePriceVariableRepository
import com.dortano.offline.data.pricevariable.PriceVariableStore
import com.dortano.offline.data.quickword.QuickWordCacheRepository
import com.dortano.offline.data.quickword.QuickWordRepositoryImpl
import com.dortano.offline.database.DatabaseFactory
import com.dortano.offline.database.DatabaseModule
import com.dortano.offline.database.SqliteDrivers
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.persistent.PersistentDatabase
import com.dortano.offline.sync.SupabaseChangeRepository
import dev.zacsweers.metro.providerOf
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.jsonPrimitive

/**
 * Creates the back end's parts and joins them, the way the app's dependency graph does: the
 * project's Factory/Provider classes where it has them, plain constructors elsewhere. Each part is
 * made once, on first use.
 */
class AppGraph(
    val appPaths: AppPaths,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val pathsProvider = providerOf(appPaths)

    val cacheDatabase: CacheDatabase by lazy {
        DatabaseModule.createCacheDatabase(
            DatabaseFactory.CacheBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    val persistentDatabase: PersistentDatabase by lazy {
        DatabaseModule.createPersistentDatabase(
            DatabaseFactory.PersistentBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    val commodityDao by lazy { DatabaseModule.getCacheKeyDao(cacheDatabase) }
    val itemDao by lazy { DatabaseModule.getCacheAlbumDao(cacheDatabase) }
    val packageDao by lazy { DatabaseModule.getCacheBucketDao(cacheDatabase) }
    val paymentDao by lazy { DatabaseModule.getCacheBookmarkDao(cacheDatabase) }
    val pictureDao by lazy { DatabaseModule.getCacheVersionDao(cacheDatabase) }
    val shipmentDao by lazy { DatabaseModule.getCacheDataDao(cacheDatabase) }
    val priceVariableDao by lazy { DatabaseModule.getCacheEntryDao(cacheDatabase) }
    val reconciliationDao by lazy { DatabaseModule.getCacheViewDao(cacheDatabase) }
    val syncDao by lazy { DatabaseModule.getCacheVaultDao(cacheDatabase) }
    val ticketAuditDao by lazy { DatabaseModule.getCacheBatchDao(cacheDatabase) }
    val deviceStationBindingDao by lazy { DatabaseModule.getCacheAssetDao(cacheDatabase) }
    val tillSessionDao by lazy { DatabaseModule.getCacheNoteDao(cacheDatabase) }
    val tillMovementDao by lazy { DatabaseModule.getCacheGroupDao(cacheDatabase) }
    val tillCountDao by lazy { DatabaseModule.getCacheChunkDao(cacheDatabase) }
    val userDao by lazy { DatabaseModule.getCacheFileDao(cacheDatabase) }
    val userRoleDao by lazy { DatabaseModule.getCacheSyncDao(cacheDatabase) }
    val categoryDao by lazy { DatabaseModule.getCacheZoneDao(cacheDatabase) }
    val changeDao by lazy { DatabaseModule.getPersistentIndexDao(persistentDatabase) }

    val supabase by lazy { SupabaseModule.createClient(appPaths) }
    val authSessionStore by lazy { AuthSessionStore(supabase) }
    val authStateHolder by lazy { AuthStateHolder(authSessionStore, scope) }
    val networkMonitor by lazy { NetworkMonitor(appPaths) }

    val categoryApi by lazy { CategoryApi(supabase) }
    val commodityApi by lazy { CommodityApi(supabase) }

    val categorySync by lazy { CategorySyncRepository(categoryDao, categoryApi, cacheDatabase) }
    val commoditySync by lazy { CommoditySync(commodityDao, commodityApi, cacheDatabase) }

    /** Every table fed from the server: its catch-up fetch and its realtime changes. */
    val feeds: Set<RealtimeFeed> by lazy {
        setOf(
            categorySync,
            commoditySync,
            // catalogue and prices
            priceListSync,
            priceListItemSync,
            priceVariableSync,
            quickWordSync,

            // account, people and places

            // tickets, audits and items

            // packages, payments, reconciliation and shipments

            // till

            // pictures and cameras

        )
    }

    val syncStateRepository by lazy { SyncStateRepository(feeds, cacheDatabase) }
    val subscriptionManager by lazy {
        SubscriptionManager(feeds, supabase, networkMonitor, changeDao, syncStateRepository, Dispatchers.IO)
    }

    val supabaseAuthClient by lazy { SupabaseAuthClient(supabase) }

    /** The queue of local changes and its sender; every repository records its edits here. */
    val changeRepository by lazy {
        SupabaseChangeRepository(
            networkMonitor, changeDao, AccountService(supabase), BillOfLadingService(supabase),
            BusinessClientService(supabase), CategoryService(supabase), CommodityService(supabase),
            CustomerService(supabase), TicketService(supabase), ItemService(supabase), PackageService(supabase),
            PaymentService(supabase), SupabasePictureUploader(supabase), PriceApi(supabase),
            PriceListService(supabase), QuickWordApi(supabase), ReconciliationService(supabase),
            UserService(supabase), VehicleService(supabase), FileStorage(), TillMovementService(supabase),
            TicketAuditService(supabase), supabaseAuthClient, syncStateRepository, scope,
        )
    }

    // catalogue and prices
    val priceListDao by lazy { DatabaseModule.getCacheDocumentDao(cacheDatabase) }
    val quickWordDao by lazy { DatabaseModule.getCacheLinkDao(cacheDatabase) }

    val priceListSync by lazy { PriceListRepository2(priceListDao, SupabaseRemoteSource(supabase), cacheDatabase) }
    val priceVariableSync by lazy { PriceVariableStore(priceVariableDao, SupabasePriceVariableApi(supabase), cacheDatabase) }
    val priceListItemSync by lazy { PriceListItemRepository(priceListDao, PriceListApi(supabase), priceVariableSync, cacheDatabase) }
    val quickWordSync by lazy { QuickWordRepositoryImpl(quickWordDao, SupabaseQuickWordApi(supabase)) }

    val categoryRepository by lazy { CategoryRepositoryImpl(categoryDao, categoryApi) }
    val commodityRepository by lazy { CommodityRepository(commodityDao, commodityApi) }
    val priceListRepository by lazy { PriceListRepository(priceListDao, PriceListRemote(supabase), PriceListItemRemote(supabase)) }
    val priceVariableRepository by lazy { OfflinePriceVariableRepository(priceVariableDao, priceListDao, SupabasePriceVariableApi(supabase)) }
    val quickWordRepository by lazy { QuickWordCacheRepository(quickWordDao, SupabaseQuickWordApi(supabase)) }

    // account, people and places

    // tickets, audits and items

    // packages, payments, reconciliation and shipments

    // till

    // pictures and cameras

    /** Signs in and gives the signed-in user's account id, which the server keeps in app_metadata. */
    suspend fun signIn(email: String, password: String): Uuid {
        supabase.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val accountId = supabase.auth.currentUserOrNull()?.appMetadata?.get("account_id")
            ?: error("The signed-in user has no account")
        return Uuid.parse(accountId.jsonPrimitive.content)
    }
}
