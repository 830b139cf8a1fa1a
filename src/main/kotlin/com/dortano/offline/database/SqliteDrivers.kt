package com.dortano.offline.database

import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

object SqliteDrivers {
    fun createDriver(): SQLiteDriver = BundledSQLiteDriver()

    // Provider handing out a new bundled SQLite driver on each call
    object SqliteDriverProvider : dev.zacsweers.metro.internal.Factory<SQLiteDriver> {
        // Each call builds a fresh driver, so any sharing of one driver instance has to be handled
        // by whoever holds this provider.
        override fun invoke(): SQLiteDriver = provideDriver()

        @JvmStatic
        fun create(): SqliteDriverProvider = this

        @JvmStatic
        fun provideDriver(): SQLiteDriver = SqliteDrivers.createDriver()
    }
}
