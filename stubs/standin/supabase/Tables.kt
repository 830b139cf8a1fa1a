// Stand-in for the Supabase server used by the back end's tests and local runs: in-memory tables and PostgREST filters.
package standin.supabase

import com.dortano.core.common.value.CurrencyScale
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Item
import com.dortano.core.model.ItemType
import com.dortano.core.model.weight.PricingUnit
import io.fluidsonic.currency.Currency
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** An error answered in PostgREST's JSON shape. */
class PgrstError(
    val status: HttpStatusCode,
    val code: String,
    override val message: String,
    val details: String? = null,
    val hint: String? = null,
) : RuntimeException(message) {
    fun body(): String = buildJsonObject {
        put("code", code); put("details", details); put("hint", hint); put("message", message)
    }.toString()

    companion object {
        fun noTable(table: String) = PgrstError(
            HttpStatusCode.NotFound, "PGRST205", "Could not find the table 'public.$table' in the schema cache",
        )

        fun badFilter(text: String) = PgrstError(
            HttpStatusCode.BadRequest, "PGRST100", "\"failed to parse filter ($text)\" (line 1, column 1)",
        )
    }
}

/** One committed row change, as realtime reports it. */
class Change(val type: String, val table: String, val record: JsonObject?, val oldRecord: JsonObject?, val at: Instant)

internal fun JsonElement?.isNull() = this == null || this is JsonNull

internal fun JsonElement.text(): String = if (this is JsonPrimitive) content else toString()

private fun instantOrNull(s: String): Instant? {
    if (s.length < 11 || s[4] != '-' || s[7] != '-' || (s[10] != 'T' && s[10] != ' ')) return null
    return try { Instant.parse(s.replaceFirst(' ', 'T')) } catch (_: IllegalArgumentException) { null }
}

/** Compares two cell texts: as instants if both are ISO-8601 instants, else as numbers if both are numbers, else as strings. */
internal fun compareText(a: String, b: String): Int {
    // Values are compared by their text, not by a column type: "10" and "9" compare as numbers
    // even in a text column, and eq with a non-numeric value on a number column is just false,
    // whereas Postgres compares by the column's type and rejects such a value with an error.
    val ia = instantOrNull(a)
    val ib = if (ia != null) instantOrNull(b) else null
    if (ia != null && ib != null) return ia.compareTo(ib)
    val na = a.toBigDecimalOrNull()
    val nb = if (na != null) b.toBigDecimalOrNull() else null
    if (na != null && nb != null) return na.compareTo(nb)
    return a.compareTo(b)
}

/** A row condition with SQL's three-valued logic (null = unknown). */
sealed interface Cond {
    fun test(row: JsonObject): Boolean?
}

class Leaf(val column: String, val negate: Boolean, val op: String, val value: String) : Cond {
    private val items: List<String> = if (op == "in") Query.listItems(value) else emptyList()

    init {
        if (op !in OPS) throw PgrstError.badFilter("$column.$op.$value")
        if (op == "is" && value.lowercase() !in setOf("null", "true", "false", "unknown")) throw PgrstError.badFilter("$column.is.$value")
    }

    override fun test(row: JsonObject): Boolean? {
        val cell = row[column]
        val result: Boolean? = if (op == "is") {
            val b = (cell as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull
            when (value.lowercase()) {
                "null", "unknown" -> cell.isNull()
                "true" -> b == true
                else -> b == false
            }
        } else if (cell.isNull()) {
            null
        } else {
            val c = cell!!.text()
            when (op) {
                "eq" -> compareText(c, value) == 0
                "neq" -> compareText(c, value) != 0
                "gt" -> compareText(c, value) > 0
                "gte" -> compareText(c, value) >= 0
                "lt" -> compareText(c, value) < 0
                "lte" -> compareText(c, value) <= 0
                else -> items.any { compareText(c, it) == 0 } // in
            }
        }
        return if (negate) result?.not() else result
    }

    companion object {
        /**
         * Only these eight operators are accepted; like, ilike, cs, cd, fts and PostgREST's other
         * operators fail here with PGRST100 although PostgREST supports them.
         */
        val OPS = setOf("eq", "neq", "gt", "gte", "lt", "lte", "in", "is")
    }
}

class Group(val isOr: Boolean, val negate: Boolean, val children: List<Cond>) : Cond {
    override fun test(row: JsonObject): Boolean? {
        val results = children.map { it.test(row) }
        val r = if (isOr) {
            if (results.any { it == true }) true else if (results.any { it == null }) null else false
        } else {
            if (results.any { it == false }) false else if (results.any { it == null }) null else true
        }
        return if (negate) r?.not() else r
    }
}

/** PostgREST's query-string language: filters, or/and groups, order, select. */
object Query {
    private val NOT_FILTERS = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    /** All filters of a query string, ANDed together. */
    fun filters(params: List<Pair<String, String>>): Cond =
        Group(false, false, params.filter { it.first !in NOT_FILTERS }.map { (k, v) -> param(k, v) })

    private fun param(key: String, value: String): Cond = when (key) {
        "or", "and", "not.or", "not.and" -> {
            if (!value.startsWith("(") || !value.endsWith(")")) throw PgrstError.badFilter("$key=$value")
            logical(key, value)
        }
        else -> leaf(key, value)
    }

    /** `[not.]op.value` for [column]. */
    fun leaf(column: String, expr: String): Leaf {
        val negate = expr.startsWith("not.")
        val rest = expr.removePrefix("not.")
        if (!rest.contains('.')) throw PgrstError.badFilter("$column.$expr")
        val op = rest.substringBefore('.')
        val raw = rest.substringAfter('.')
        return Leaf(column, negate, op, if (op == "in") raw else unquote(raw))
    }

    /** `or`/`and`/`not.or`/`not.and` with its parenthesised item list. */
    private fun logical(name: String, parenthesised: String): Group {
        val negate = name.startsWith("not.")
        val inner = parenthesised.substring(1, parenthesised.length - 1)
        val children = splitTop(inner).map { item ->
            val m = Regex("^(not\\.)?(or|and)\\(").find(item)
            if (m != null && item.endsWith(")")) {
                logical(item.substringBefore('('), item.substring(item.indexOf('(')))
            } else {
                if (!item.contains('.')) throw PgrstError.badFilter(item)
                leaf(item.substringBefore('.'), item.substringAfter('.'))
            }
        }
        if (children.isEmpty()) throw PgrstError.badFilter("$name=$parenthesised")
        return Group(name.removePrefix("not.") == "or", negate, children)
    }

    /** Items of `(a,"b,c",d)`, unquoted. */
    fun listItems(value: String): List<String> {
        val v = value.trim()
        if (!v.startsWith("(") || !v.endsWith(")")) throw PgrstError.badFilter("in.$value")
        val inner = v.substring(1, v.length - 1)
        return if (inner.isBlank()) emptyList() else splitTop(inner).map { unquote(it.trim()) }
    }

    /** Splits on commas that are outside double quotes and parentheses. */
    fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quoted = false
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                quoted && c == '\\' && i + 1 < s.length -> { cur.append(c).append(s[i + 1]); i++ }
                c == '"' -> { quoted = !quoted; cur.append(c) }
                !quoted && c == '(' -> { depth++; cur.append(c) }
                !quoted && c == ')' -> { depth--; cur.append(c) }
                !quoted && depth == 0 && c == ',' -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        if (cur.isNotEmpty() || out.isNotEmpty()) out += cur.toString()
        return out
    }

    fun unquote(s: String): String =
        if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        } else s

    /** `order=col.asc.nullslast,col2.desc` as a comparator (asc puts nulls last, desc first, unless told). */
    fun order(spec: String?): Comparator<JsonObject>? {
        if (spec.isNullOrBlank()) return null
        return spec.split(',').map { part ->
            val tokens = part.trim().split('.')
            val column = tokens[0]
            val desc = "desc" in tokens
            val nullsFirst = if ("nullsfirst" in tokens) true else if ("nullslast" in tokens) false else desc
            Comparator<JsonObject> { x, y ->
                val a = x[column]; val b = y[column]
                when {
                    a.isNull() && b.isNull() -> 0
                    a.isNull() -> if (nullsFirst) -1 else 1
                    b.isNull() -> if (nullsFirst) 1 else -1
                    else -> compareText(a!!.text(), b!!.text()).let { if (desc) -it else it }
                }
            }
        }.reduce { acc, c -> acc.thenComparing(c) }
    }

    /** Applies a plain `select=a,b,c` column list; `*` or anything fancier keeps whole rows. */
    fun project(rows: List<JsonObject>, select: String?): List<JsonObject> {
        // Embedded resources are not joined: a select containing a parenthesis returns whole rows,
        // where PostgREST would embed the related rows.
        if (select == null || select.trim() == "*" || select.contains('(')) return rows
        // Casts after :: are dropped rather than applied, an alias:column item is looked up as a
        // column of that whole name, and an unknown column gives null instead of PostgREST's
        // error.
        val columns = select.split(',').map { it.trim().substringBefore("::") }.filter { it.isNotEmpty() }
        if ("*" in columns) return rows
        return rows.map { row -> JsonObject(columns.associateWith { row[it] ?: JsonNull }) }
    }
}

/**
 * The tables, kept in memory. Every write goes through here, stamps modified_at, works out a commodity item's amount
 * and reports a [Change].
 */
class Tables(seed: Map<String, List<JsonObject>>) {
    private val lock = Any()
    private val data = LinkedHashMap<String, MutableList<JsonObject>>()
    private var lastStamp: Instant = Instant.DISTANT_PAST

    /** Called for each committed change, in commit order, while the write lock is held. */
    @Volatile var onChange: (Change) -> Unit = {}

    init {
        seed.forEach { (name, rows) -> data[name] = rows.toMutableList() }
    }

    fun exists(table: String): Boolean = synchronized(lock) { table in data }

    fun create(table: String) {
        synchronized(lock) { data.getOrPut(table) { mutableListOf() } }
    }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { table(table).toList() }

    fun select(table: String, cond: Cond): List<JsonObject> = synchronized(lock) {
        table(table).filter { cond.test(it) == true }
    }

    /**
     * Inserts [body]. With [onConflict] (upsert) a row whose conflict columns match an existing row is merged into
     * it (or skipped if [ignoreDuplicates]); without it a repeated id fails with 23505 and nothing is written.
     */
    fun insert(table: String, body: List<JsonObject>, onConflict: List<String>? = null, ignoreDuplicates: Boolean = false): List<JsonObject> =
        synchronized(lock) {
            val work = table(table).toMutableList()
            val known = LinkedHashSet<String>().apply { work.forEach { addAll(it.keys) } }
            val changes = mutableListOf<Change>()
            for (item in body) {
                val keys = onConflict ?: listOf("id")
                val index = if (keys.all { !item[it].isNull() }) {
                    work.indexOfFirst { row -> keys.all { k -> !row[k].isNull() && compareText(row[k]!!.text(), item[k]!!.text()) == 0 } }
                } else -1
                if (index >= 0) {
                    if (onConflict == null) throw duplicate(table, item["id"]!!.text())
                    if (ignoreDuplicates) continue
                    val old = work[index]
                    val stamp = nextStamp()
                    val new = priced(table, JsonObject(old + item + ("modified_at" to JsonPrimitive(stamp.toString()))))
                    work[index] = new
                    changes += Change("UPDATE", table, new, old, stamp)
                } else {
                    val stamp = nextStamp()
                    val row = LinkedHashMap<String, JsonElement>()
                    // Columns missing from the body are set to null, and only those already seen
                    // in existing rows, whereas Postgres would give every column of the table its
                    // default.
                    known.forEach { row[it] = JsonNull }
                    row.putAll(item)
                    if (row["id"].isNull()) row["id"] = JsonPrimitive(Uuid.random().toString())
                    if (row["created_at"].isNull()) row["created_at"] = JsonPrimitive(stamp.toString())
                    row["modified_at"] = JsonPrimitive(stamp.toString())
                    val id = row["id"]!!.text()
                    // Only id is checked for uniqueness here; no other unique constraint is
                    // enforced.
                    if (work.any { !it["id"].isNull() && it["id"]!!.text() == id }) throw duplicate(table, id)
                    val new = priced(table, JsonObject(row))
                    work += new
                    changes += Change("INSERT", table, new, null, stamp)
                }
            }
            data[table] = work
            changes.forEach { onChange(it) }
            changes.map { it.record!! }
        }

    /** Merges [changes] into every row matching [cond]. */
    fun update(table: String, cond: Cond, changes: JsonObject): List<JsonObject> = synchronized(lock) {
        val rows = table(table)
        val done = mutableListOf<Change>()
        for (i in rows.indices) {
            val old = rows[i]
            if (cond.test(old) != true) continue
            val stamp = nextStamp()
            val new = priced(table, JsonObject(old + changes + ("modified_at" to JsonPrimitive(stamp.toString()))))
            rows[i] = new
            done += Change("UPDATE", table, new, old, stamp)
        }
        done.forEach { onChange(it) }
        done.map { it.record!! }
    }

    /** Removes every row matching [cond]. */
    fun delete(table: String, cond: Cond): List<JsonObject> = synchronized(lock) {
        val rows = table(table)
        val gone = rows.filter { cond.test(it) == true }
        rows.removeAll { cond.test(it) == true }
        val now = nextStamp()
        gone.forEach { onChange(Change("DELETE", table, null, it, now)) }
        gone
    }

    private fun table(name: String) = data[name] ?: throw PgrstError.noTable(name)

    /** [row] with its amount worked out by [Item.computeAmount] in its ticket's currency, if it is a commodity item. */
    private fun priced(table: String, row: JsonObject): JsonObject {
        if (table != "item" || row["item_type"]?.text() != ItemType.COMMODITY.name || row["pricing_unit"].isNull()) return row
        val currency = data["ticket"]?.firstOrNull { it["id"]?.text() == row["ticket_id"]?.text() }?.get("currency")
            ?.takeIf { !it.isNull() } ?: return row
        fun long(column: String) = row[column]?.takeIf { !it.isNull() }?.text()?.toLong()
        val amount = Item.computeAmount(
            long("gross")?.let(::Weight), long("tare")?.let(::Weight), long("deduction")?.let(::Weight),
            long("contamination")?.let(::Percentage), long("price")?.let(::Price), PricingUnit.fromEncoding(row["pricing_unit"]!!.text()),
            long("charge")?.let(::Money), CurrencyScale.scaleFor(Currency.forCode(currency.text())),
        )
        return JsonObject(row + ("amount" to JsonPrimitive(amount.value)))
    }

    private fun duplicate(table: String, id: String) = PgrstError(
        HttpStatusCode.Conflict, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
        details = "Key (id)=($id) already exists.",
    )

    /** Now, to the microsecond, and always later than the previous stamp. */
    private fun nextStamp(): Instant {
        val now = Clock.System.now().let { Instant.fromEpochSeconds(it.epochSeconds, it.nanosecondsOfSecond / 1000 * 1000) }
        lastStamp = if (now > lastStamp) now else lastStamp + 1.microseconds
        return lastStamp
    }
}
