/*
 * Job that, when run, delegates to the owner's uploadWithRetry for the given user and change on
 * the Pictures upload lane.
 */
package com.dortano.offline.data.change

import com.dortano.offline.data.UploadLane
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid

internal class UploadPicturesJob(
    private val owner: ChangeRepository,
    private val userId: Uuid,
    private val changeId: Uuid,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.uploadWithRetry(userId, changeId, UploadLane.Pictures)
    }
}
