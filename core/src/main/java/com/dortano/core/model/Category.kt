/*
 * Category as read for display, and CategorySave, which adds the account and is serializable so
 * Change.SaveCategory can queue it.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable

data class Category(
    val id: CategoryId,
    val name: String,
    val textColor: String?,
    val backgroundColor: String?,
)

/** A category as the app saves it. */
@Serializable
data class CategorySave(
    val id: CategoryId,
    val accountId: AccountId,
    val name: String,
    val textColor: String?,
    val backgroundColor: String?,
)
