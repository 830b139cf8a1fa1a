/*
 * Pairs a list of user entities with a list of role entities, carried together as one fetched
 * batch.
 */
package com.dortano.offline.data.user

import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserRoleEntity

internal class UserSnapshot(
    val users: List<UserEntity>,
    val roles: List<UserRoleEntity>,
)
