/*
 * Loads a user with the pictures keyed by the user's id, every role row for that user, and the
 * account whose id equals account_id, which is null when none matches.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.Embedded
import androidx.room3.Relation

data class UserWithDetails(
    @Embedded val user: UserEntity,
    @Relation(parentColumns = ["id"], entityColumns = ["entity_id"])
    val pictures: List<PictureEntity>,
    @Relation(parentColumns = ["id"], entityColumns = ["user_id"])
    val roles: List<UserRoleEntity>,
    @Relation(parentColumns = ["account_id"], entityColumns = ["id"])
    val account: AccountEntity?,
)
