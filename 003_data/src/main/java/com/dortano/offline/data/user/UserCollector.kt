package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.offline.database.cache.model.UserWithRelations
import kotlinx.coroutines.flow.FlowCollector

internal class UserCollector<T>(
    private val downstream: FlowCollector<User?>
) : FlowCollector<UserWithRelations?> {
    /**
     * A null row, meaning no cached user, is passed on as null rather than dropped or thrown.
     */
    override suspend fun emit(value: UserWithRelations?) {
        downstream.emit(value?.toUser())
    }
}
