package com.dortano.core.network.supabase

import com.dortano.core.data.PictureUploader
import com.dortano.core.model.ApiResult
import com.dortano.core.model.FileKey
import com.dortano.core.network.call.apiCall
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import kotlin.uuid.Uuid
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

/** Uploads pictures to the `pictures` bucket, at `<owner>/<entityPath>/<entityId>/<label>.jpg`. */
class SupabasePictureUploader(private val supabase: SupabaseClient) : PictureUploader {
    override suspend fun upload(owner: Uuid, entityId: Uuid, entityPath: String, pathSegment: String, filePath: FileKey): ApiResult<Unit> =
        apiCall {
            val bytes = SystemFileSystem.source(Path(filePath.path)).buffered().use { it.readByteArray() }
            supabase.storage.from(BUCKET).upload("$owner/$entityPath/$entityId/$pathSegment.jpg", bytes) { upsert = true }
            Unit
        }

    private companion object {
        const val BUCKET = "pictures"
    }
}
