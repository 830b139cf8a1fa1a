package com.dortano.core.network.model

/** How many rows an update matched on the server. */
data class UpdateResult(val rowCount: Long)
