package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ticket's state; stored and sent as its lower-case name ("open", "voided"...). */
@Serializable
enum class TicketStatus {
    OPEN, HELD, PAID, VOIDED, CLOSED;

    /**
     * Gives the lower-case name, which fromString reverses: OPEN becomes "open" and then OPEN
     * again.
     */
    override fun toString(): String = name.lowercase()

    companion object {
        // Accepts any case because it upper-cases first. An unknown name throws
        // IllegalArgumentException from valueOf.
        fun fromString(value: String): TicketStatus = valueOf(value.uppercase())
    }
}

/** A package's state; stored and sent as its lower-case name. */
@Serializable
enum class PackageStatus {
    /**
     * Each serial name equals the lower-cased constant name, so the serialized text and toString
     * agree.
     */
    @SerialName("draft") DRAFT, @SerialName("ready") READY, @SerialName("shipped") SHIPPED;

    override fun toString(): String = name.lowercase()

    companion object {
        // Same as TicketStatus.fromString: any case is accepted, and an unknown name throws.
        fun fromString(value: String): PackageStatus = valueOf(value.uppercase())
    }
}

/** How a payment was made; stored and sent as its lower-case name. */
@Serializable
enum class PaymentMethod {
    @SerialName("cash") CASH, @SerialName("check") CHECK, @SerialName("card") CARD;

    override fun toString(): String = name.lowercase()

    companion object {
        // Same as TicketStatus.fromString: any case is accepted, and an unknown name throws.
        fun fromString(value: String): PaymentMethod = valueOf(value.uppercase())
    }
}
