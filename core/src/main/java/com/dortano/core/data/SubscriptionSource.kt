package com.dortano.core.data

import com.dortano.core.model.ChangeRecord
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Keeps the cache in step with the server while subscribed. */
interface SubscriptionSource {
    /**
     * connected is a plain Flow; subscribed is a StateFlow that always holds a current value.
     */
    val connected: Flow<Boolean>

    val subscribed: StateFlow<Boolean>

    /** Runs until cancelled; [onChange] gets the server errors that retrying will not cure. */
    suspend fun subscribe(userId: Uuid, onChange: (ChangeRecord) -> Unit)
}
