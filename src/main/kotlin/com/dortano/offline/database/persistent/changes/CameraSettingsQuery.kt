/*
 * Runs a caller-supplied SQL query on a SQLite connection and turns each result row into a
 * CameraSettingsEntity. Column positions are looked up by name once, then every row is read
 * through those indexes. The id text is turned into its typed form by the DAO's converters.
 */
package com.dortano.offline.database.persistent.changes

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.offline.database.persistent.dao.CameraSettingsDaoImpl
import com.dortano.offline.database.persistent.model.CameraSettingsEntity

class CameraSettingsQuery(private val sql: String, private val dao: CameraSettingsDaoImpl) {

    suspend fun queryCameraSettings(
        connection: SQLiteConnection
    ): List<CameraSettingsEntity> {
        // use closes the prepared statement when the block exits, whether through the return or an
        // exception.
        connection.prepare(sql).use { statement ->
            // get column indexes
            val idIdx = getColumnIndexOrThrow(statement, "id")
            val nameIdx = getColumnIndexOrThrow(statement, "name")
            val typeIdx = getColumnIndexOrThrow(statement, "service_type")
            val serviceNameIdx = getColumnIndexOrThrow(statement, "service_name")
            val addressIdx = getColumnIndexOrThrow(statement, "address")
            val streamUrlIdx = getColumnIndexOrThrow(statement, "capture_url")
            val thumbnailUrlIdx = getColumnIndexOrThrow(statement, "preview_url")
            val usernameIdx = getColumnIndexOrThrow(statement, "username")
            val passwordIdx = getColumnIndexOrThrow(statement, "password")

            // create list of CameraSettingsEntity to return
            val cameraSettingsList = mutableListOf<CameraSettingsEntity>()

            // step moves to the next row and returns false after the last one, so an empty result
            // gives an empty list.
            while (statement.step()) {
                // A NULL id, or one the converter maps to null, stops the whole read with an
                // IllegalStateException; name is read without a null check.
                cameraSettingsList.add(
                    CameraSettingsEntity(
                        id = dao.converters.stringToIpCameraId(statement.getTextOrNull(idIdx))
                            ?: error("Expected NON-NULL 'com.dortano.core.model.IpCameraId', but it was NULL."),
                        name = statement.getText(nameIdx),
                        type = statement.getTextOrNull(typeIdx),
                        serviceName = statement.getTextOrNull(serviceNameIdx),
                        address = statement.getTextOrNull(addressIdx),
                        streamUrl = statement.getTextOrNull(streamUrlIdx),
                        thumbnailUrl = statement.getTextOrNull(thumbnailUrlIdx),
                        username = statement.getTextOrNull(usernameIdx),
                        password = statement.getTextOrNull(passwordIdx)
                    )
                )
            }

            return cameraSettingsList
        }
    }

    /**
     * Returns null for a SQL NULL column and the text otherwise; it is used for every field the
     * entity allows to be null.
     */
    private fun SQLiteStatement.getTextOrNull(index: Int): String? =
        if (isNull(index)) null else getText(index)
}
