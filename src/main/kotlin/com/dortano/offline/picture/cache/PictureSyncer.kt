/*
 * Pulls pictures changed after a timestamp from the remote store, maps them to cache entities and
 * hands the page to the cache DAO. It then reports the item count, with the last record's
 * modifiedAt and filename as the cursor for the next call. It also builds a realtime change flow
 * on the "public" schema, set up with the table name and an account_id equality filter.
 */
package com.dortano.offline.picture.cache

import com.dortano.core.model.AccountId
import com.dortano.core.model.FetchResult
import com.dortano.core.model.SendResult
import com.dortano.core.network.model.PictureDTO
import com.dortano.core.network.supabase.SupabaseRemoteStore
import com.dortano.offline.data.EntitySyncer
import com.dortano.offline.data.sync.PictureSyncPage
import com.dortano.offline.database.cache.dao.CacheDatabase
import com.dortano.offline.database.cache.dao.PictureCacheDao
import com.dortano.offline.database.cache.model.PictureEntity
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.c
import io.github.jan.supabase.realtime.d
import io.github.jan.supabase.realtime.postgresChangeFlow
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

class PictureSyncer(
    private val cacheDao: PictureCacheDao,
    private val remoteStore: SupabaseRemoteStore,
    db: CacheDatabase,
) : EntitySyncer(db) {

    /**
     * Also passed to the realtime channel in configureChannel.
     */
    override val tableName = "picture"

    override suspend fun sync(
        accountId: UUID,
        modifiedAfter: Instant,
        filename: String?,
    ): FetchResult {
        val pageResult =
            remoteStore.fetchPictures(accountId, modifiedAfter, filename, pageSize).map {
                it.toSyncPage()
            }
        // Ignored becomes Skipped and Failure carries its error. In both cases the method returns
        // before the cache is written.
        val page = when (pageResult) {
            is SendResult.Success -> pageResult.value
            is SendResult.Ignored -> return FetchResult.Skipped
            is SendResult.Failure -> return FetchResult.Failure(pageResult.error)
        }
        for (entity in page.pictures) {
        }
        cacheDao.replaceAll(page.pictures)
        // The cursor fields come from the page's last item, so an empty page gives a null
        // modifiedAt and a null filename.
        return FetchResult.Success(
            itemCount = page.pictures.size,
            modifiedAt = page.modifiedAt,
            filename = page.filename?.toString(),
        )
    }

    override fun createChangeFlow(channel: RealtimeChannel, accountId: UUID): Flow<*> {
        return channel.postgresChangeFlow<c>("public") {
            configureChannel(accountId, this)
        }
    }

    /**
     * The label is the text before the first dot, so "front.v2.jpg" becomes "front" and a name
     * with no dot is kept whole. Each entity starts with no local file.
     */
    private fun List<PictureDTO>.toSyncPage(): PictureSyncPage {
        val last = lastOrNull()
        return PictureSyncPage(
            pictures = this.map { picture ->
                PictureEntity(
                    accountId = picture.accountId,
                    entityId = picture.entityId,
                    label = picture.filename.split(".").first(),
                    entityPath = picture.entityPath,
                    fileHash = "",
                    localFile = null,
                )
            },
            modifiedAt = last?.modifiedAt,
            filename = last?.filename,
        )
    }

    /**
     * The filter value is the account id's AccountId string form, compared with account_id using
     * EQ.
     */
    private fun configureChannel(accountId: UUID, channel: d) {
        channel.a(tableName)
        channel.a(
            FilterOperation(
                "account_id",
                FilterOperator.EQ,
                AccountId(accountId).toString()
            )
        )
    }
}
