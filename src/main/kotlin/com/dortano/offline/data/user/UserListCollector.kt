/*
 * Wraps a User-list collector to accept cached UserWithDetails lists, emitting each converted list
 * in the same order; an empty list passes through as an empty list.
 */
package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.offline.database.cache.model.UserWithDetails
import kotlinx.coroutines.flow.FlowCollector

internal class UserListCollector<T>(
    private val downstream: FlowCollector<List<User>>
) : FlowCollector<List<UserWithDetails>> {
    override suspend fun emit(value: List<UserWithDetails>) {
        downstream.emit(value.map { it.toUser() })
    }
}
