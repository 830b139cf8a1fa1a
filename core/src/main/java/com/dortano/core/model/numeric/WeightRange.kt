package com.dortano.core.model.numeric

import com.dortano.core.common.value.Weight
import com.dortano.core.model.validation.NumericRanges

/** True when the weight fits the server's numeric(15, 4) column; no weight fits as well. */
fun Weight?.isValid(): Boolean = this == null || NumericRanges.isValidWeight(this)
