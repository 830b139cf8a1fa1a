package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.model.ChangeLine
import com.dortano.core.model.Item
import com.dortano.core.model.Reconciliation
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Inventory reconciliations: a commodity's counted stock against what was weighed in and packed. */
interface ReconciliationRepository {
    /** The reconciliation with this id, null while there is none. */
    fun observeReconciliation(uid: Uuid): Flow<Reconciliation?>

    /**
     * amount is the counted weight; items are the weighed-in ones it is set against, and lines are
     * passed beside them.
     */
    suspend fun reconcile(
        accountId: Uuid,
        createdBy: Uuid,
        sourceId: Uuid,
        lines: List<ChangeLine>,
        items: List<Item>,
        amount: Weight,
        note: String,
    )
}
