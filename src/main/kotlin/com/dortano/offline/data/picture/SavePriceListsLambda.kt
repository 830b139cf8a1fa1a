/*
 * Treats a stepping fetch result's data as a Category list and inserts every entry through the
 * operation's dao.
 */
package com.dortano.offline.data.picture

import com.dortano.offline.data.fetch.FetchResult

class SavePriceListsLambda(
    private val item: FetchResult.Stepping,
    private val context: PictureSyncOperation,
) {
    suspend operator fun invoke() {
        val taxes = item.data as List<Category>
        context.dao.insertAll(taxes)
        taxes.size
    }
}
