// Stand-in for io.fluidsonic.currency.Currency (fluid-currency), which no registry here serves.
// Only what this project calls: forCode(code), code, and toString() giving the code.
package io.fluidsonic.currency

/** An ISO 4217 currency, known by its three-letter code. */
class Currency private constructor(val code: String) {
    override fun equals(other: Any?): Boolean = other is Currency && other.code == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String = code

    companion object {
        /** The currency with this ISO 4217 code (three letters, any case); throws when malformed. */
        fun forCode(code: String): Currency {
            val upper = code.uppercase()
            require(upper.length == 3 && upper.all { it in 'A'..'Z' }) { "Invalid currency code: $code" }
            return Currency(upper)
        }
    }
}
