/*
 * Declares the quick-word contract: observe a list's words, save a batch, remove one, each call
 * naming a user.
 */
package com.dortano.core.data

import com.dortano.core.model.QuickWordId
import com.dortano.core.model.QuickWordItem
import com.dortano.core.model.QuickWordSave
import com.dortano.core.model.SyncOutcome
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** The quick words of a location. */
interface QuickWordRepository {
    fun observeQuickWords(listId: Uuid, userId: Uuid): Flow<List<QuickWordItem>>

    /**
     * Takes a whole list of saves in one call; the outcome carries no value.
     */
    suspend fun syncQuickWords(saves: List<QuickWordSave>, userId: Uuid): SyncOutcome<Unit>

    suspend fun removeQuickWord(id: QuickWordId, userId: Uuid): SyncOutcome<Unit>
}
