package com.dortano.offline.database

import androidx.room3.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Applied on every new database connection at open time.
 */
object PragmaCallback : RoomDatabase.Callback() {
    /**
     * Runs for each opened connection, so these settings never persist in the file and must be
     * reapplied here.
     */
    override suspend fun onOpen(connection: SQLiteConnection) {
        // 64 MB page cache
        connection.execSQL("PRAGMA cache_size = -65536")
        // NORMAL skips some fsyncs, trading a little durability on power loss for faster writes on
        // every connection.
        connection.execSQL("PRAGMA synchronous = NORMAL")
        // Keep temp tables / indexes in memory
        connection.execSQL("PRAGMA temp_store = MEMORY")
    }
}
