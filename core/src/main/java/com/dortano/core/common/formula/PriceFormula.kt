package com.dortano.core.common.formula

/**
 * A weight band's price formula: a fixed price ("1.25") or arithmetic over price variables
 * ("COPPER * 0.85 - 0.10"); variable names are case-insensitive.
 */
object PriceFormula {
    /**
     * Each match may start with spaces and holds one token: a number (group 1), a name (group 2)
     * or an operator or bracket (group 3).
     */
    private val token = Regex("""\s*(?:(\d+(?:\.\d+)?)|([A-Za-z_][A-Za-z0-9_]*)|([-+*/()]))""")

    /** The formula's parts, or null when [text] is not a formula. */
    fun parse(text: String): ParsedFormula? {
        val names = linkedSetOf<String>()
        var at = 0
        // The loop stops once only blanks remain, so trailing spaces pass; any unreadable
        // character rejects the whole text.
        while (at < text.length && text.substring(at).isNotBlank()) {
            val match = token.matchAt(text, at) ?: return null
            match.groups[2]?.let { names += it.value.uppercase() }
            at = match.range.last + 1
        }
        // Empty or blank text gives null. "copper * 0.85" gives the variables {COPPER}.
        if (at == 0) return null
        return if (names.isEmpty()) ParsedFormula.ParsedFormulaFixed(text.trim()) else ParsedFormula.ParsedFormulaVariables(names)
    }
}

/** What [PriceFormula.parse] found. */
sealed interface ParsedFormula {
    /** A price that uses no variable. */
    data class ParsedFormulaFixed(val price: String) : ParsedFormula

    /** A price computed from price variables. */
    class ParsedFormulaVariables(private val names: Set<String>) : ParsedFormula {
        fun variables(): FormulaVariables = FormulaVariables(names)
    }
}

/** The price variables a formula uses, by upper-case name. */
class FormulaVariables(private val names: Set<String>) {
    fun names(): Set<String> = names
}
