package com.dortano.offline.database.persistent.dao

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.Query
import com.dortano.core.model.Change
import com.dortano.core.model.type
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * The queue of local changes, oldest first. Each change waits in its owner's queue.
 */
@Dao
interface ChangeDao {
    /**
     * Every owner's changes together, oldest first: with autoGenerate the ids only grow, so id
     * order is the order they were queued.
     */
    @Query("SELECT * FROM `change` ORDER BY id")
    suspend fun getAll(): List<ChangeEntity>

    /**
     * An id of 0 lets the database assign the key, which puts the new change after every change
     * already queued.
     */
    @Insert
    suspend fun insertEntity(entity: ChangeEntity)

    /** Queues [change] last in [ownerId]'s queue. */
    suspend fun insert(ownerId: Uuid, change: Change) = insertEntity(ChangeEntity(0, ownerId, change.type, change, null))

    /** The head of the owner's queue: the next change to send, null while the queue is empty. */
    @Query("SELECT * FROM `change` WHERE owner_id = :ownerId ORDER BY id LIMIT 1")
    fun observe(ownerId: Uuid): Flow<ChangeEntity?>

    /** The change being sent: the head of the owner's queue. */
    @Query("SELECT * FROM `change` WHERE owner_id = :ownerId ORDER BY id LIMIT 1")
    fun status(ownerId: Uuid): Flow<ChangeEntity?>

    /**
     * The owner's whole queue, head first, including changes whose last send failed.
     */
    @Query("SELECT * FROM `change` WHERE owner_id = :ownerId ORDER BY id")
    fun observeAll(ownerId: Uuid): Flow<List<ChangeEntity>>

    /** The owner's changes whose last send failed. */
    @Query("SELECT * FROM `change` WHERE owner_id = :ownerId AND last_error IS NOT NULL ORDER BY id")
    fun errors(ownerId: Uuid): Flow<List<ChangeEntity>>

    @Delete
    suspend fun delete(entity: ChangeEntity)

    /**
     * Removes nothing when no change has that id.
     */
    @Query("DELETE FROM `change` WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * The change stays in the queue, and from then on [errors] lists it.
     */
    @Query("UPDATE `change` SET last_error = :error WHERE id = :id")
    suspend fun recordError(id: Long, error: String)

    /** Forgets the errors of the owner's changes, so that those held back are sent again. */
    @Query("UPDATE `change` SET last_error = NULL WHERE owner_id = :ownerId")
    suspend fun clearErrored(ownerId: Uuid)
}
