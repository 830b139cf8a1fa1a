/*
 * Reduces each emitted list of movement entities to one Money balance and emits it downstream, so
 * every list yields exactly one total.
 */
package com.dortano.offline.data.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.MovementDirection
import com.dortano.offline.database.cache.model.TillMovementEntity
import kotlinx.coroutines.flow.FlowCollector

class TillBalanceCollector(private val downstream: FlowCollector<Money>) : FlowCollector<List<TillMovementEntity>> {
    /**
     * An empty list emits Money.ZERO; for example, IN 50 then OUT 20 gives 30.
     */
    override suspend fun emit(value: List<TillMovementEntity>) {
        // Incoming movements add to the balance, all others subtract from it
        val total = value.fold(Money.ZERO) { acc: Money, entity ->
            if (entity.type.direction == MovementDirection.IN) acc + entity.amount else acc - entity.amount
        }
        downstream.emit(total)
    }
}
