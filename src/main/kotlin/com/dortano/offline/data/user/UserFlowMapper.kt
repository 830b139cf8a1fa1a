/*
 * Presents a flow of cached UserWithDetails as a flow of User by wrapping each collector.
 */
package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.offline.database.cache.model.UserWithDetails
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserFlowMapper(
    private val source: Flow<UserWithDetails?>
) : Flow<User?> {
    override suspend fun collect(collector: FlowCollector<User?>) {
        // Every call to collect subscribes to the source afresh.
        source.collect(UserCollector<UserWithDetails?>(collector))
    }
}
