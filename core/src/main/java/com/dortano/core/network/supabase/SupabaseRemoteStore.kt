package com.dortano.core.network.supabase

import com.dortano.core.model.ApiResult
import com.dortano.core.network.call.apiCall
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.write

/**
 * Picture files in the server's storage bucket `pictures`, at keys
 * `<account>/<entityPath>/<entityId>/<file name>`; each file uploaded is recorded in the `picture` table.
 */
class SupabaseRemoteStore(private val supabase: SupabaseClient) {
    suspend fun upload(key: String, file: Path): ApiResult<Unit> = apiCall {
        val bytes = SystemFileSystem.source(file).buffered().use { it.readByteArray() }
        // With upsert on, a second upload to the same key replaces the file.
        supabase.storage.from(BUCKET).upload(key, bytes) { upsert = true }
        // Example: key A/b/c/E/f.jpg gives account A, entity_path b/c, entity_id E and filename
        // f.jpg. Three segments give an empty entity_path; fewer throw.
        val segments = key.split('/')
        val picture = row(
            "account_id" to segments.first(),
            "entity_path" to segments.subList(1, segments.size - 2).joinToString("/"),
            "entity_id" to segments[segments.size - 2],
            "filename" to segments.last(),
        )
        // The file is stored before this row is written, so a refused row leaves the file in the
        // bucket. The conflict columns make a re-upload update the same row.
        supabase.from(TABLE).upsert(picture) { onConflict = "entity_id,entity_path,filename" }
        Unit
    }

    /** Writes the file at [key] to [target], making its folder if missing. */
    suspend fun download(key: String, target: Path): ApiResult<Unit> = apiCall {
        val bytes = supabase.storage.from(BUCKET).downloadAuthenticated(key)
        // A target with no parent is written where it stands.
        target.parent?.let { SystemFileSystem.createDirectories(it) }
        SystemFileSystem.sink(target).buffered().use { it.write(bytes) }
    }

    private companion object {
        const val BUCKET = "pictures"
        const val TABLE = "picture"
    }
}
