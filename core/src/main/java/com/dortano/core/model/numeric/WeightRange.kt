package com.dortano.core.model.numeric

import com.dortano.core.common.value.Weight

/** The largest stored weight the server's numeric(15, 4) column holds, in ten-thousandths. */
private const val MAX_STORED_WEIGHT = 999_999_999_999_999L

/** True when the weight fits the server's numeric(15, 4) column; no weight fits as well. */
fun Weight?.isValid(): Boolean = this == null || value in -MAX_STORED_WEIGHT..MAX_STORED_WEIGHT
