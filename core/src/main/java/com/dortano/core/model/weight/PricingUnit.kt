package com.dortano.core.model.weight

import kotlinx.serialization.Serializable

/** What a price is quoted per; [encoding] is the text stored in the cache and sent to the server. */
@Serializable
enum class PricingUnit(val encoding: String) {
    POUND("lb"), KILOGRAM("kg"), TON("t"), EACH("ea");

    companion object {
        /**
         * Text that matches no unit's encoding throws NoSuchElementException.
         */
        fun fromEncoding(encoding: String): PricingUnit = entries.first { it.encoding == encoding }
    }
}
