/*
 * Wraps a User collector so it receives cached UserWithDetails values, converted one by one.
 */
package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.offline.database.cache.model.UserWithDetails
import kotlinx.coroutines.flow.FlowCollector

internal class UserCollector<T>(
    private val downstream: FlowCollector<User?>
) : FlowCollector<UserWithDetails?> {
    override suspend fun emit(value: UserWithDetails?) {
        // A null value is forwarded as null.
        downstream.emit(value?.toUser())
    }
}
