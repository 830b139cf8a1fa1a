package com.dortano.core.model

import com.dortano.core.common.value.Weight

/** A ticket's item, as far as a reconciliation reads it: its id and its weight. */
data class Item(val id: ItemId, val weight: Weight)
