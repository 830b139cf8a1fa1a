/*
 * Maps user data between layers: a network DTO to a cache entity, and a cached user with its
 * relations to a domain User.
 */
package com.dortano.offline.data.user

import com.dortano.core.model.User
import com.dortano.core.network.model.UserDTO
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserWithDetails

/**
 * Copies id, account id, email, name and license one to one.
 */
fun toUserEntity(dto: UserDTO) = UserEntity(
    id = dto.id,
    accountId = dto.accountId,
    email = dto.email,
    name = dto.name,
    weighmasterLicense = dto.weighmasterLicense,
)

fun UserWithDetails.toUser(): User {
    val userRelations = this
    return with(userRelations.user) {
        // The signature is the first picture labelled signature, or null if none; duplicate role
        // ids collapse into one set entry.
        User(
            id = id,
            email = email,
            name = name,
            weighmasterLicense = weighmasterLicense,
            signature = userRelations.pictures.firstOrNull { picture ->
                picture.label == "signature"
            }?.let { toModel(it) },
            // The user owns the account when it is the account's owner.
            isOwner = id == userRelations.account?.ownerId,
            roleIds = userRelations.roles.map { role -> role.roleId }.toSet()
        )
    }
}
