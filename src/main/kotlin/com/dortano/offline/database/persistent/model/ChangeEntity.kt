package com.dortano.offline.database.persistent.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.Change
import kotlin.uuid.Uuid

/**
 * One queued local change. [ownerId] is the queue it waits in; [type] names the change's kind;
 * [lastError] is why its last send failed, null while it has not failed.
 */
@Entity(tableName = "change")
data class ChangeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "owner_id") val ownerId: Uuid,
    val type: String,
    val change: Change,
    @ColumnInfo(name = "last_error") val lastError: String?,
)
