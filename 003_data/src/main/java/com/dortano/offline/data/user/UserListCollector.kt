package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.offline.database.cache.model.UserWithRelations
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a collector of domain users so it can receive cached rows; the type parameter is never
 * used.
 */
internal class UserListCollector<T>(
    private val downstream: FlowCollector<List<User>>
) : FlowCollector<List<UserWithRelations>> {
    override suspend fun emit(value: List<UserWithRelations>) {
        downstream.emit(value.map { it.toUser() })
    }
}
