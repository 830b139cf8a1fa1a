/*
 * The weighing unit an account row names, serialized by constant name.
 */
package com.dortano.core.model.weight

import kotlinx.serialization.Serializable

@Serializable
enum class UnitOfMeasure { POUND, KILOGRAM, COUNT }
