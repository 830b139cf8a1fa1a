/*
 * Builds the back end's databases, DAOs, Supabase wrappers, sync feeds and repositories as lazy
 * properties of one object, so each is made on first read and then shared by everything that reads
 * it. Two SQLite databases sit underneath: the cache database backs almost every DAO, and the
 * persistent one holds the change queue and the camera settings. Most tables get a feed, collected
 * into feeds for SubscriptionManager to fill from the server, and one or more repositories for
 * local use, many of which send their edits through changeRepository. signIn gives the account id
 * that Main then passes to the subscription and change-sending work.
 */
package com.dortano.offline.app

import com.dortano.core.auth.AuthSessionStore
import com.dortano.core.camera.HostCameraAddressResolver
import com.dortano.core.camera.HostCameraSource
import com.dortano.core.common.AppPaths
import com.dortano.core.network.SupabaseModule
import com.dortano.core.network.signedInAccountId
import com.dortano.core.network.api.CategoryApi
import com.dortano.core.network.api.CommodityApi
import com.dortano.core.network.api.PriceListApi
import com.dortano.core.network.api.TicketApi
import com.dortano.core.network.api.TicketDetailApi
import com.dortano.core.network.supabase.SupabaseAuditApi
import com.dortano.core.network.supabase.SupabaseItemService
import com.dortano.offline.data.audit.TicketAuditRepositoryFactory
import com.dortano.offline.data.audit.TicketAuditSyncRepository
import com.dortano.offline.data.audit.TicketRepository
import com.dortano.offline.data.audit.TicketSyncRepository
import com.dortano.offline.data.flow.ItemSyncRepository
import com.dortano.offline.data.flow.OfflineItemRepository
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
import com.dortano.core.network.supabase.SupabasePictureApi
import com.dortano.core.network.supabase.SupabasePriceVariableApi
import com.dortano.core.network.supabase.SupabaseQuickWordApi
import com.dortano.core.network.supabase.SupabaseRemoteSource
import com.dortano.core.network.supabase.SupabaseRemoteStore
import com.dortano.core.network.supabase.TicketAuditService
import com.dortano.core.network.supabase.TicketService
import com.dortano.core.network.supabase.TillMovementService
import com.dortano.core.network.supabase.UserService
import com.dortano.core.network.supabase.VehicleService
import com.dortano.core.resolver.CameraChoices
import com.dortano.core.storage.FileStorage
import com.dortano.offline.data.AuthStateHolder
import com.dortano.offline.data.NetworkMonitor
import com.dortano.offline.data.RealtimeFeed
import com.dortano.offline.data.SubscriptionManager
import com.dortano.offline.data.SyncStateRepository
import com.dortano.offline.data.camera.CameraRepositoryImpl
import com.dortano.offline.data.category.CategoryRepositoryImpl
import com.dortano.offline.data.category.CategorySyncRepository
import com.dortano.offline.data.commodity.CommodityRepository
import com.dortano.offline.data.commodity.CommoditySync
import com.dortano.offline.data.picture.PictureCacheManagerImpl
import com.dortano.offline.data.picture.PictureSyncOperation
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
import com.dortano.offline.picture.cache.OfflinePictureRepository
import com.dortano.offline.sync.SupabaseChangeRepository
import dev.zacsweers.metro.providerOf
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.io.files.SystemFileSystem

/**
 * Creates the back end's parts and joins them, the way the app's dependency graph does: the
 * project's Factory/Provider classes where it has them, plain constructors elsewhere. Each part is
 * made once, on first use.
 */
class AppGraph(
    val appPaths: AppPaths,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * The database builder providers take a provider, not the value, so appPaths is wrapped once
     * here and this same provider is passed to both of them.
     */
    private val pathsProvider = providerOf(appPaths)

    /**
     * DatabaseModule joins a builder, which is given the paths, with an SQLite driver. Every DAO
     * read from cacheDatabase below comes from this one instance.
     */
    val cacheDatabase: CacheDatabase by lazy {
        DatabaseModule.createCacheDatabase(
            DatabaseFactory.CacheBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    /**
     * Built the same way from its own builder. It holds the change queue (changeDao) and the
     * camera settings (cameraSettingsDao), apart from the cache tables.
     */
    val persistentDatabase: PersistentDatabase by lazy {
        DatabaseModule.createPersistentDatabase(
            DatabaseFactory.PersistentBuilderProvider.create(pathsProvider).invoke(),
            SqliteDrivers.SqliteDriverProvider.create().invoke(),
        )
    }

    /**
     * Each DAO is taken from cacheDatabase once and then kept, so a table's feed and its
     * repositories below work on the same DAO object.
     */
    val commodityDao by lazy { DatabaseModule.getCacheKeyDao(cacheDatabase) }
    val itemDao by lazy { DatabaseModule.getCacheItemDao(cacheDatabase) }
    val packageDao by lazy { DatabaseModule.getCacheBucketDao(cacheDatabase) }
    val paymentDao by lazy { DatabaseModule.getPaymentDao(cacheDatabase) }
    val pictureDao by lazy { DatabaseModule.getPictureDao(cacheDatabase) }
    val shipmentDao by lazy { DatabaseModule.getShipmentDao(cacheDatabase) }
    val priceVariableDao by lazy { DatabaseModule.getPriceVariableDao(cacheDatabase) }
    val reconciliationDao by lazy { DatabaseModule.getReconciliationDao(cacheDatabase) }
    val syncDao by lazy { DatabaseModule.getSyncDao(cacheDatabase) }
    val ticketAuditDao by lazy { DatabaseModule.getTicketAuditDao(cacheDatabase) }
    val deviceStationBindingDao by lazy { DatabaseModule.getCacheAssetDao(cacheDatabase) }
    val tillSessionDao by lazy { DatabaseModule.getTillSessionDao(cacheDatabase) }
    val tillMovementDao by lazy { DatabaseModule.getTillMovementDao(cacheDatabase) }
    val tillCountDao by lazy { DatabaseModule.getTillCountDao(cacheDatabase) }
    val userDao by lazy { DatabaseModule.getUserDao(cacheDatabase) }
    val userRoleDao by lazy { DatabaseModule.getUserRoleDao(cacheDatabase) }
    val categoryDao by lazy { DatabaseModule.getCacheZoneDao(cacheDatabase) }
    /**
     * changeRepository, subscriptionManager, pictureRepository and reconciliationRepository all
     * share this one queue DAO. Reading it is enough to build persistentDatabase.
     */
    val changeDao by lazy { DatabaseModule.getChangeRepository(persistentDatabase) }

    /**
     * One client for the whole graph, built from appPaths' URL and key. Every API and service
     * below wraps this instance, so the session set up by signIn is the one they all use.
     */
    val supabase by lazy { SupabaseModule.createClient(appPaths) }
    val authSessionStore by lazy { AuthSessionStore(supabase) }
    val authStateHolder by lazy { AuthStateHolder(authSessionStore, scope) }
    val networkMonitor by lazy { NetworkMonitor(appPaths) }

    /**
     * categoryApi is shared by categorySync and categoryRepository, and commodityApi likewise by
     * commoditySync and commodityRepository.
     */
    val categoryApi by lazy { CategoryApi(supabase) }
    val commodityApi by lazy { CommodityApi(supabase) }

    /**
     * A feed takes its table's DAO, the server API and cacheDatabase itself. The matching
     * repositories further down get the DAO and API only.
     */
    val categorySync by lazy { CategorySyncRepository(categoryDao, categoryApi, cacheDatabase) }
    val commoditySync by lazy { CommoditySync(commodityDao, commodityApi, cacheDatabase) }

    /** Every table fed from the server: its catch-up fetch and its realtime changes. */
    val feeds: Set<RealtimeFeed> by lazy {
        // Every element is a lazy property declared further down. This works only because this
        // body runs after the constructor has set up all their delegates, so no non-lazy
        // initializer may read feeds or any feed. setOf keeps this listing order when iterated,
        // and a feed listed twice is kept once.
        setOf(
            categorySync,
            commoditySync,
            // catalogue and prices
            priceListSync,
            priceListItemSync,
            priceVariableSync,
            quickWordSync,

            // account, people and places
            accountSync,
            buyerSync,
            carrierSync,
            customerSync,
            vehicleSync,
            locationSync,
            userSync,

            // tickets, audits and items
            ticketSync,
            ticketAuditSync,
            itemSync,

            // packages, payments, reconciliation and shipments
            packageFeed,
            paymentFeed,
            reconciliationFeed,
            shipmentFeed,

            // till
            tillStationSync,
            deviceStationBindingSync,
            tillSessionSync,
            tillMovementSync,
            tillCountSync,

            // pictures and cameras
            pictureSync,

        )
    }

    /**
     * Gets the same feeds set as subscriptionManager, so both see exactly the same tables.
     */
    val syncStateRepository by lazy { SyncStateRepository(feeds, cacheDatabase) }
    val subscriptionManager by lazy {
        // Building this builds feeds, and with it every feed, DAO and API in the set, all at once.
        // It is also given the change queue's DAO and the IO dispatcher.
        SubscriptionManager(feeds, supabase, networkMonitor, changeDao, syncStateRepository, Dispatchers.IO)
    }

    /**
     * One wrapper, shared by changeRepository, accountSync and accountSource.
     */
    val supabaseAuthClient by lazy { SupabaseAuthClient(supabase) }

    /** The queue of local changes and its sender; every repository records its edits here. */
    val changeRepository by lazy {
        // Each service here is built once, for this queue alone. The repository also takes
        // pictureRepository, which builds the picture DAO and cache manager, and
        // syncStateRepository, whose first read builds feeds and every feed in it.
        SupabaseChangeRepository(
            networkMonitor, changeDao, AccountService(supabase), BillOfLadingService(supabase),
            BusinessClientService(supabase), CategoryService(supabase), CommodityService(supabase),
            CustomerService(supabase), TicketService(supabase), ItemService(supabase), PackageService(supabase),
            PaymentService(supabase), pictureRepository, PriceApi(supabase),
            PriceListService(supabase), QuickWordApi(supabase), ReconciliationService(supabase),
            UserService(supabase), VehicleService(supabase), FileStorage(), TillMovementService(supabase),
            TicketAuditService(supabase), supabaseAuthClient, syncStateRepository, scope,
        )
    }

    // catalogue and prices
    val priceListDao by lazy { DatabaseModule.getPriceListDao(cacheDatabase) }
    val quickWordDao by lazy { DatabaseModule.getQuickWordDao(cacheDatabase) }

    /**
     * Price lists and their items are two separate feeds filling the same priceListDao.
     */
    val priceListSync by lazy { PriceListRepository2(priceListDao, SupabaseRemoteSource(supabase), cacheDatabase) }
    val priceVariableSync by lazy { PriceVariableStore(priceVariableDao, SupabasePriceVariableApi(supabase), cacheDatabase) }
    /**
     * The item feed is handed priceVariableSync, the very instance that also sits in feeds.
     */
    val priceListItemSync by lazy { PriceListItemRepository(priceListDao, PriceListApi(supabase), priceVariableSync, cacheDatabase) }
    val quickWordSync by lazy { QuickWordRepositoryImpl(quickWordDao, SupabaseQuickWordApi(supabase)) }

    /**
     * These repositories are given a DAO and a server API but not changeRepository.
     */
    val categoryRepository by lazy { CategoryRepositoryImpl(categoryDao, categoryApi) }
    val commodityRepository by lazy { CommodityRepository(commodityDao, commodityApi) }
    val priceListRepository by lazy { PriceListRepository(priceListDao, PriceListRemote(supabase), PriceListItemRemote(supabase)) }
    /**
     * It reads the price list DAO as well as the variable DAO, both the ones the feeds above fill.
     */
    val priceVariableRepository by lazy { OfflinePriceVariableRepository(priceVariableDao, priceListDao, SupabasePriceVariableApi(supabase)) }
    val quickWordRepository by lazy { QuickWordCacheRepository(quickWordDao, SupabaseQuickWordApi(supabase)) }

    // account, people and places
    val accountDao by lazy { DatabaseModule.getCacheRootDao(cacheDatabase) }
    val buyerDao by lazy { DatabaseModule.getCacheHandleDao(cacheDatabase) }
    val carrierDao by lazy { DatabaseModule.getCacheQueryDao(cacheDatabase) }
    val customerDao by lazy { DatabaseModule.getCacheAdDao(cacheDatabase) }
    val locationDao by lazy { DatabaseModule.getCacheBlobDao(cacheDatabase) }
    val vehicleDao by lazy { DatabaseModule.getVehicleDao2(cacheDatabase) }
    /**
     * Shared by userSync and userRepository.
     */
    val supabaseUserApi by lazy { com.dortano.core.network.supabase.SupabaseUserApi(supabase) }

    /**
     * accountSync, which is in feeds, and accountSource are two separate objects over the same
     * accountDao and auth client.
     */
    val accountSync by lazy { com.dortano.offline.data.account.AccountRepository(accountDao, supabaseAuthClient) }
    val accountSource: com.dortano.core.data.AccountSource by lazy {
        com.dortano.offline.data.account.AccountStore(accountDao, supabaseAuthClient)
    }
    /**
     * The buyer feed gets its own SupabaseClient wrapper, separate from the one packageFeed
     * builds. buyerRepository below instead sends its edits through changeRepository.
     */
    val buyerSync by lazy {
        com.dortano.offline.data.buyer.BuyerRepository(
            buyerDao, com.dortano.core.network.supabase.SupabaseClient(supabase), cacheDatabase,
        )
    }
    val buyerRepository: com.dortano.core.data.BuyerRepository by lazy {
        com.dortano.offline.data.buyer.BuyerRepositoryImpl(buyerDao, changeRepository)
    }
    /**
     * Declared as SyncRepository, so through this field only that interface's members can be
     * reached. locationSync and tillStationSync are declared the same way.
     */
    val carrierSync: com.dortano.offline.data.SyncRepository by lazy {
        com.dortano.offline.data.carrier.CarrierRepository(
            carrierDao, com.dortano.core.network.supabase.SupabaseCarrierApi(supabase), cacheDatabase,
        )
    }
    val carrierStore: com.dortano.core.data.CarrierStore by lazy {
        com.dortano.offline.data.carrier.CarrierRepository2(carrierDao, changeRepository)
    }
    val customerSync by lazy {
        com.dortano.offline.data.customer.CustomerRepository(
            customerDao, com.dortano.core.network.api.CustomerApi(supabase), cacheDatabase,
        )
    }
    val customerStore: com.dortano.core.data.CustomerStore by lazy {
        com.dortano.offline.data.customer.OfflineCustomerRepository(customerDao, changeRepository)
    }
    val vehicleSync by lazy {
        com.dortano.offline.data.vehicle.VehicleRepository2(
            vehicleDao, com.dortano.core.network.supabase.SupabaseVehicleService(supabase), cacheDatabase,
        )
    }
    val vehicleDataSource: com.dortano.core.data.VehicleDataSource by lazy {
        com.dortano.offline.data.vehicle.VehicleRepository(vehicleDao, changeRepository)
    }
    val locationSync: com.dortano.offline.data.SyncRepository by lazy {
        com.dortano.offline.data.location.LocationRepository(
            locationDao, com.dortano.core.network.supabase.SupabaseDataSource(supabase), cacheDatabase,
        )
    }
    /**
     * Unlike buyerRepository, carrierStore, customerStore and vehicleDataSource, this store is
     * given a server API instead of changeRepository.
     */
    val locationStore: com.dortano.core.data.LocationStore by lazy {
        com.dortano.offline.data.location.LocationRepository2(locationDao, com.dortano.core.network.api.LocationApi(supabase))
    }
    val userSync by lazy { com.dortano.offline.data.user.UserSyncer(userDao, userRoleDao, supabaseUserApi, cacheDatabase) }
    /**
     * Works over both userDao and userRoleDao, the same pair that userSync fills.
     */
    val userRepository: com.dortano.core.data.UserRepository by lazy {
        com.dortano.offline.data.user.OfflineUserRepository(userDao, userRoleDao, supabaseUserApi)
    }

    /** Where the outside leads service answers (LEADS_URL, else the leads stand-in's port); set before first use. */
    var leadsUrl: String = System.getenv("LEADS_URL") ?: "http://127.0.0.1:54322"
    /**
     * leadsUrl is read only here, when this is first built, so assigning it later does not reach
     * the repository. The repository gets no DAO, and feeds holds no leads feed.
     */
    val leadRepository: com.dortano.core.data.repository.LeadRepository by lazy {
        com.dortano.offline.data.leads.LeadRepositoryImpl(com.dortano.core.network.leads.LeadsNetworkApi(leadsUrl), Dispatchers.IO)
    }


    // tickets, audits and items
    val ticketDao by lazy { DatabaseModule.getTicketDao(cacheDatabase) }
    /**
     * Shared by ticketSync and ticketRepository.
     */
    val ticketApi by lazy { TicketApi(supabase) }
    /**
     * These three feeds fill ticketDao, ticketAuditDao and itemDao, the same DAOs the ticket,
     * audit and item repositories below read.
     */
    val ticketSync by lazy { TicketSyncRepository(ticketDao, ticketApi, cacheDatabase) }
    val ticketAuditSync by lazy { TicketAuditSyncRepository(ticketAuditDao, SupabaseAuditApi(supabase), cacheDatabase) }
    val itemSync by lazy { ItemSyncRepository(itemDao, SupabaseItemService(supabase), cacheDatabase) }
    val ticketRepository by lazy {
        TicketRepository(ticketDao, ticketDao, itemDao, changeRepository, ticketApi, TicketDetailApi(supabase))
    }
    val ticketAuditRepository by lazy {
        // The factory takes providers, so both values are wrapped. invoke() then builds the
        // repository, once, inside this lazy.
        TicketAuditRepositoryFactory.createFromProviders(providerOf(ticketAuditDao), providerOf(changeRepository)).invoke()
    }
    /**
     * Over the same itemDao and cacheDatabase as itemSync.
     */
    val itemRepository by lazy { OfflineItemRepository(itemDao, changeRepository, cacheDatabase) }

    // packages, payments, reconciliation and shipments
    val packageFeed by lazy {
        com.dortano.offline.data.packages.PackageOfflineRepository(
            packageDao, com.dortano.core.network.supabase.SupabaseClient(supabase), cacheDatabase,
        )
    }
    val packageRepository by lazy {
        // The commodity reader is built over the very packageDao that the repository itself gets.
        com.dortano.offline.data.packages.PackageRepository(
            packageDao, com.dortano.offline.data.packages.PackageCommodityReader(packageDao), changeRepository,
        )
    }
    /**
     * paymentFeed fills paymentDao from the server, and paymentRepository takes the same DAO
     * together with changeRepository.
     */
    val paymentFeed by lazy {
        com.dortano.offline.data.payment.PaymentRepository2(
            paymentDao, com.dortano.core.network.supabase.SupabasePaymentApi(supabase), cacheDatabase,
        )
    }
    val paymentRepository by lazy { com.dortano.offline.data.payment.PaymentRepository(paymentDao, changeRepository) }
    val reconciliationFeed by lazy {
        com.dortano.offline.data.reconciliation.InventoryReconciliationRepository(
            reconciliationDao, com.dortano.core.network.supabase.InventoryApi(supabase), cacheDatabase,
        )
    }
    /**
     * Gets itemDao and packageDao besides its own DAO, and changeDao directly rather than
     * changeRepository, so its first use builds persistentDatabase as well as cacheDatabase.
     */
    val reconciliationRepository by lazy {
        com.dortano.offline.data.reconciliation.OfflineReconciliationRepository(
            reconciliationDao, itemDao, packageDao, changeDao, cacheDatabase,
        )
    }
    val shipmentFeed by lazy {
        // Built through the factory's providers, the same way ticketAuditRepository is.
        com.dortano.offline.data.repository.BillOfLadingRepositoryFactory.from(
            providerOf(shipmentDao), providerOf(com.dortano.core.network.supabase.SupabaseShipmentApi(supabase)),
            providerOf(cacheDatabase),
        ).invoke()
    }
    /**
     * Shares shipmentDao with shipmentFeed.
     */
    val shipmentRepository by lazy { com.dortano.offline.data.repository.ShipmentRepository(shipmentDao, changeRepository) }

    // till
    val tillStationDao by lazy { DatabaseModule.getTillStationDao(cacheDatabase) }
    /**
     * tillCountApi serves the session, movement and count feeds and tillRepository alike.
     */
    val tillCountApi by lazy { com.dortano.core.network.api.TillCountApi(supabase) }
    val tillStationApi by lazy { com.dortano.core.network.supabase.SupabaseTillStationApi(supabase) }
    val bindingApi by lazy { com.dortano.core.network.supabase.SupabaseBindingApi(supabase) }
    val tillStationSync: com.dortano.offline.data.SyncRepository by lazy {
        com.dortano.offline.data.till.TillStationSync(tillStationDao, tillStationApi, cacheDatabase)
    }
    /**
     * Its DAO is the same deviceStationBindingDao that bindingRepository reads, and bindingApi is
     * shared with it too.
     */
    val deviceStationBindingSync by lazy {
        com.dortano.offline.data.till.DeviceStationBindingSync(deviceStationBindingDao, bindingApi, cacheDatabase)
    }
    val tillSessionSync by lazy { com.dortano.offline.data.till.TillSessionRepository(tillSessionDao, tillCountApi, cacheDatabase) }
    val tillMovementSync by lazy { com.dortano.offline.data.till.TillMovementSyncSource(tillMovementDao, tillCountApi, cacheDatabase) }
    val tillCountSync by lazy { com.dortano.offline.data.till.TillCountSource(tillCountDao, tillCountApi, cacheDatabase) }
    /**
     * Reads all four till DAOs (sessions, movements, counts, stations) and talks to tillCountApi
     * instead of changeRepository.
     */
    val tillRepository: com.dortano.core.data.repository.TillRepository by lazy {
        com.dortano.offline.data.till.OfflineTillRepository(tillSessionDao, tillMovementDao, tillCountDao, tillStationDao, tillCountApi)
    }
    val tillStationRepository: com.dortano.core.data.repository.TillStationRepository by lazy {
        com.dortano.offline.data.till.TillStationRepositoryImpl(tillStationDao, tillStationApi)
    }
    val bindingRepository: com.dortano.core.data.repository.BindingRepository by lazy {
        com.dortano.offline.data.till.OfflineBindingRepository(deviceStationBindingDao, bindingApi)
    }
    /**
     * Of the till repositories, only this one is given changeRepository.
     */
    val movementRepository: com.dortano.core.data.till.MovementRepository by lazy {
        com.dortano.offline.data.till.TillMovementRepository(tillMovementDao, tillStationDao, changeRepository)
    }

    // pictures and cameras
    val pictureSync by lazy { PictureSyncOperation(pictureDao, SupabasePictureApi(supabase), cacheDatabase) }
    /**
     * Works on the real file system under appPaths' cache folder. pictureRepository gets this
     * manager and the same file system.
     */
    val pictureCacheManager by lazy { PictureCacheManagerImpl(SystemFileSystem, appPaths) }

    /** Pictures taken here: cached, queued for upload (sent by [changeRepository] through it), fetched when shown. */
    val pictureRepository by lazy {
        // Takes changeDao, not changeRepository. Because changeRepository takes this repository,
        // having it take changeRepository back would make each lazy need the other, and first use
        // would recurse.
        OfflinePictureRepository(pictureDao, SupabaseRemoteStore(supabase), pictureCacheManager, changeDao, SystemFileSystem)
    }
    /**
     * Camera settings live in persistentDatabase, next to the change queue.
     */
    val cameraSettingsDao by lazy { DatabaseModule.getPersistentRootDao(persistentDatabase) }
    val cameraChoices by lazy { CameraChoices() }
    val cameraRepository by lazy {
        // The host source reports no built-in cameras. The resolver turns a camera's service name
        // into an http address and offers no URLs of its own, so only IP cameras from the saved
        // settings, with their saved URLs, are reached.
        CameraRepositoryImpl(cameraSettingsDao, HostCameraSource(), cameraChoices, HostCameraAddressResolver())
    }

    /** Signs in and gives the signed-in user's account id, which the server keeps in app_metadata. */
    suspend fun signIn(email: String, password: String): Uuid {
        supabase.auth.signInWith(Email) {
            // Inside the block, this.email is the Email config's field while the bare email is the
            // parameter; the receiver qualifier is what keeps the two apart.
            this.email = email
            this.password = password
        }
        // The id is read from the session just set up. A missing id throws IllegalStateException
        // and a malformed one makes Uuid.parse throw IllegalArgumentException, so a caller gets
        // either a valid uuid or an exception.
        return Uuid.parse(supabase.signedInAccountId ?: error("The signed-in user has no account"))
    }
}
