/*
 * Maps a till station of an account, with an optional location, a name, an ownership mode, drawer
 * and shared flags, and an optional low-balance threshold. It also records activity and lifecycle
 * times.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant

/**
 * isActive and deletedAt are separate columns, so a station can be inactive without being deleted;
 * lowBalanceThreshold is nullable Money, so a station may carry no threshold.
 */
@Entity(tableName = "till_station")
data class TillStationEntity(
    @PrimaryKey val id: TillStationId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    @ColumnInfo(name = "location_id") val locationId: LocationId?,
    val name: String,
    @ColumnInfo(name = "ownership_mode") val ownershipMode: OwnershipMode,
    @ColumnInfo(name = "opens_drawer") val opensDrawer: Boolean,
    @ColumnInfo(name = "low_balance_threshold") val lowBalanceThreshold: Money?,
    @ColumnInfo(name = "is_active") val isActive: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "modified_at") val modifiedAt: Instant,
    @ColumnInfo(name = "deleted_at") val deletedAt: Instant?,
    val shared: Boolean,
)
