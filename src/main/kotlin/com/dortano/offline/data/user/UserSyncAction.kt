package com.dortano.offline.data.user

import com.dortano.core.model.UserId
import com.dortano.offline.data.fetch.FetchResult

internal class UserSyncAction(
    private val fetchResult: FetchResult<UserSnapshot>,
    private val cache: UserSyncer,
) {
    suspend fun execute() {
        val snapshot = fetchResult.data
        // Users are written before the empty check, so an empty snapshot still reaches the user
        // upsert and only skips role handling.
        cache.userDao.insertAll(snapshot.users)
        if (snapshot.users.isEmpty()) return
        // Remove the existing roles of the fetched users before writing the new ones.
        val ids = snapshot.users.map { it.id }
        // Fetched users lose all stored roles, so a user who arrives with no roles ends up with
        // none.
        cache.roleDao.deleteByUserIds(ids)
        if (snapshot.roles.isNotEmpty()) {
            cache.roleDao.insertAll(snapshot.roles)
        }
    }
}
