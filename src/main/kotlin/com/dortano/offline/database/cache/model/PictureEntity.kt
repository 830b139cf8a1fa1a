/*
 * Maps a picture attached to any row whose id equals entity_id. Items, tickets, packages and users
 * all load their pictures through that column, and localPath is nullable.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import com.dortano.core.model.AccountId
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * There is no id column; a picture is keyed by entity_id, label and entity_path together, so a
 * second row with the same three values collides with the first.
 */
@Entity(tableName = "picture", primaryKeys = ["entity_id", "label", "entity_path"])
data class PictureEntity(
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "entity_id") val entityId: Uuid,
    val label: String,
    @ColumnInfo(name = "entity_path") val entityPath: String,
    @ColumnInfo(name = "modified_at") val modifiedAt: Instant,
    @ColumnInfo(name = "local_path") val localPath: String?,
)
