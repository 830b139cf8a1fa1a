/*
 * Creates Room builders for two SQLite files, cache.db and persistent.db, both kept in the app
 * data directory. Each builder call goes through resolveDatabasePath, which creates the directory
 * if needed, logs the full path and returns it. The matching supplier object is passed as the
 * factory that creates the database instance. The nested provider classes let the metro dependency
 * graph ask for these builders. They read AppPaths on each invoke, so each request runs the
 * directory step again and returns a new, unbuilt builder.
 */
package com.dortano.offline.database

import androidx.room3.Room
import androidx.room3.RoomDatabase
import co.touchlab.kermit.Logger
import com.dortano.core.common.AppPaths
import com.dortano.core.common.util.FileUtils
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.persistent.PersistentDatabase
import kotlinx.io.files.Path

object DatabaseFactory {
    private val logger = Logger.withTag("JvmDatabaseBindings")

    /**
     * Creating the directory first means opening the database later does not fail because its
     * parent folder is missing. Every call repeats this step and the debug log.
     */
    private fun resolveDatabasePath(
        appPaths: AppPaths,
        fileName: String,
    ): String {
        FileUtils.ensureDirectory(appPaths.dataDirectory()).mkdirs()
        // The name is joined onto the data directory with the platform separator; a directory
        // "/app/data" and "cache.db" give "/app/data/cache.db".
        val path = Path(appPaths.dataDirectory(), fileName).toString()
        logger.d { "Loading DB: $path" }
        return path
    }

    /**
     * The builder is returned before it is built, so the caller still chooses the driver,
     * callbacks and other options before opening the database.
     */
    fun createCacheBuilder(appPaths: AppPaths): RoomDatabase.Builder<CacheDatabase> =
        Room
            .databaseBuilder<CacheDatabase>(
                name = resolveDatabasePath(appPaths, "cache.db"),
                factory = CacheDatabaseSupplier,
            )

    // Builds the cache database builder from the injected app paths
    class CacheBuilderProvider
        /**
         * The private constructor means instances come only from Factory.create.
         */
        private constructor(
            private val pathProvider: dev.zacsweers.metro.Provider<AppPaths>,
        ) : dev.zacsweers.metro.internal.Factory<RoomDatabase.Builder<CacheDatabase>> {
            // The path provider is read on each invoke, so a change in AppPaths between requests
            // shows up in the next builder.
            override fun invoke(): RoomDatabase.Builder<CacheDatabase> = createBuilder(pathProvider.invoke())

            companion object Factory {
                @JvmStatic
                fun create(pathProvider: dev.zacsweers.metro.Provider<AppPaths>): CacheBuilderProvider =
                    CacheBuilderProvider(pathProvider)

                // This static path lets generated graph code get a builder from an AppPaths value
                // without creating a provider instance.
                @JvmStatic
                fun createBuilder(appPaths: AppPaths): RoomDatabase.Builder<CacheDatabase> =
                    DatabaseFactory.createCacheBuilder(appPaths)
            }
        }

    /**
     * It follows the same steps as createCacheBuilder but uses persistent.db and
     * PersistentDatabaseSupplier, so the two databases stay in separate files.
     */
    fun createPersistentBuilder(appPaths: AppPaths): RoomDatabase.Builder<PersistentDatabase> =
        Room
            .databaseBuilder<PersistentDatabase>(
                name = resolveDatabasePath(appPaths, "persistent.db"),
                factory = PersistentDatabaseSupplier,
            )

    // Builds the persistent database builder from the injected app paths
    class PersistentBuilderProvider
        /**
         * This mirrors CacheBuilderProvider. Instances come only from Factory.create, and each
         * invoke reads AppPaths again.
         */
        private constructor(
            private val pathProvider: dev.zacsweers.metro.Provider<AppPaths>,
        ) : dev.zacsweers.metro.internal.Factory<RoomDatabase.Builder<PersistentDatabase>> {
            override fun invoke(): RoomDatabase.Builder<PersistentDatabase> = createBuilder(pathProvider.invoke())

            companion object Factory {
                @JvmStatic
                fun create(pathProvider: dev.zacsweers.metro.Provider<AppPaths>): PersistentBuilderProvider =
                    PersistentBuilderProvider(pathProvider)

                @JvmStatic
                fun createBuilder(appPaths: AppPaths): RoomDatabase.Builder<PersistentDatabase> =
                    DatabaseFactory.createPersistentBuilder(appPaths)
            }
        }
}
