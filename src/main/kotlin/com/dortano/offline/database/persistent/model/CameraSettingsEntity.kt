package com.dortano.offline.database.persistent.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.IpCameraId

/**
 * The settings of one IP camera. [streamUrl] is its capture URL, [thumbnailUrl] its preview
 * (snapshot) URL.
 */
@Entity(tableName = "camera_settings")
data class CameraSettingsEntity(
    @PrimaryKey val id: IpCameraId,
    val name: String,
    @ColumnInfo(name = "service_type") val type: String?,
    @ColumnInfo(name = "service_name") val serviceName: String?,
    val address: String?,
    @ColumnInfo(name = "capture_url") val streamUrl: String?,
    @ColumnInfo(name = "preview_url") val thumbnailUrl: String?,
    val username: String?,
    val password: String?,
)
