package com.dortano.core.network.mapper

import com.dortano.core.model.UserRole

/** Reads the server's role ids. */
object UserRoleMapper {
    /** The role of this id (its name, any case), or null for a role this app does not know. */
    fun toUserRole(roleId: String): UserRole? = UserRole.entries.firstOrNull { it.name.equals(roleId, ignoreCase = true) }
}
