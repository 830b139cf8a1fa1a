/*
 * Maps a quick word shown at one location, with its text, a rank and optional text and background
 * colors.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId

/**
 * rank is a String, so SQL ordering on it compares text: for example "10" sorts before "9".
 */
@Entity(tableName = "quick_word")
data class QuickWordEntity(
    @PrimaryKey val id: QuickWordId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "location_id") val locationId: LocationId,
    val rank: String,
    val value: String,
    @ColumnInfo(name = "text_color") val textColor: String?,
    @ColumnInfo(name = "background_color") val backgroundColor: String?,
)
