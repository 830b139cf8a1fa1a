/*
 * Declares the category table row for one account's category.
 */
package com.dortano.offline.database.cache.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId

/**
 * The text and background colors are optional strings, and null leaves their columns NULL.
 */
@Entity(tableName = "category")
data class CategoryEntity(
    @PrimaryKey val id: CategoryId,
    @ColumnInfo(name = "account_id") val accountId: AccountId,
    val name: String,
    @ColumnInfo(name = "text_color") val textColor: String?,
    @ColumnInfo(name = "background_color") val backgroundColor: String?,
)
