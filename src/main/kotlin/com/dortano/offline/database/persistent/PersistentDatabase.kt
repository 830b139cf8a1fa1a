/*
 * Declares the Room database that holds the change and camera_settings tables at schema version 1.
 * Callers reach its two DAOs through the accessor methods, which PersistentDatabase_Impl
 * implements.
 */
package com.dortano.offline.database.persistent

import androidx.room3.Database
import androidx.room3.RoomDatabase
import com.dortano.offline.database.persistent.changes.ChangeRepository
import com.dortano.offline.database.persistent.changes.PersistentRootDao
import com.dortano.offline.database.persistent.model.CameraSettingsEntity
import com.dortano.offline.database.persistent.model.ChangeEntity

/**
 * What must outlive a cache reset. Every schema change here needs a migration.
 */
@Database(entities = [ChangeEntity::class, CameraSettingsEntity::class], version = 1)
abstract class PersistentDatabase : RoomDatabase() {
    /**
     * PersistentDatabase_Impl returns one lazily built instance of this DAO per database.
     */
    abstract fun persistentRootDao(): PersistentRootDao

    /**
     * This DAO is likewise built lazily, once per database instance.
     */
    abstract fun changeRepository(): ChangeRepository
}
