/*
 * Converts domain values to and from the text and integer column types Room stores, with one
 * annotated function for each direction. A null always maps to null. Value wrappers are stored as
 * their Long. Enums and ids are stored as text that the paired parse function must accept, so the
 * write form and the read form must stay matched. Instants use a fixed nine-digit UTC form. Change
 * values are stored as JSON, and text that fails to decode is kept as Change.Raw instead of
 * throwing.
 */
package com.dortano.offline.database.converter

import androidx.room3.ColumnTypeConverter as TypeConverter
import co.touchlab.kermit.Logger
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AuditReason
import com.dortano.core.model.Change
import com.dortano.core.model.DeviceId
import com.dortano.core.model.IpCameraId
import com.dortano.core.model.Identifiable
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.weight.PricingUnit
import io.fluidsonic.currency.Currency
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.time.Instant
import kotlin.time.toJavaInstant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Room type converters for domain-specific types.
 *
 * These converters map between Room storage types (String/Long) and domain objects:
 * - Uuid <-> String (for entity IDs and references)
 * - Instant <-> String (ISO 8601 format)
 * - LocalDate <-> String (ISO 8601 format)
 * - Price <-> Long
 * - Percentage <-> Long
 * - PricingUnit <-> String
 * - PaymentMethod <-> String
 * - PackageStatus <-> String
 * - Change <-> String Encoded JSON
 */
class TypeConverters {
    /**
     * In this class, the logger is used only by stringToChange to report text it cannot decode.
     */
    private val logger = Logger.withTag("DatabaseConverters")
    /**
     * A single Json instance handles both directions for Change. configureJson lets rows that hold
     * fields the current Change classes lack still decode.
     */
    private val json =
        Json {
            configureJson()
        }

    // TicketStatus converters
    @TypeConverter
    fun ticketStatusToString(status: TicketStatus?): String? {
        // The stored text comes from toString, so reading it back works only if
        // TicketStatus.fromString accepts that same text.
        return status?.toString()
    }

    @TypeConverter
    fun stringToTicketStatus(value: String?): TicketStatus? {
        return value?.let { TicketStatus.fromString(it) }
    }

    // Instant converters
    @TypeConverter
    // Always nine fraction digits, so that the stored text sorts and compares in time order.
    fun instantToString(value: Instant?): String? = value?.let { instantText.format(it.toJavaInstant()) }

    /**
     * Instant.parse reads back the nine-digit UTC text written above. It also accepts other valid
     * ISO-8601 fraction lengths and offsets.
     */
    @TypeConverter
    fun stringToInstant(value: String?): Instant? = value?.let { Instant.parse(it) }

    // LocalDate converters
    @TypeConverter
    fun localDateToString(value: LocalDate?): String? = value?.toString()

    /**
     * ISO dates are stored as yyyy-MM-dd text, which sorts in date order for four-digit years.
     */
    @TypeConverter
    fun stringToLocalDate(value: String?): LocalDate? = value?.let { LocalDate.parse(it) }

    // Money converters (stored as Long)
    @TypeConverter
    fun moneyToLong(value: Money?): Long? = value?.value

    /**
     * No scaling happens here: the Long is the wrapper's raw value both ways, so a Money with
     * value 1250 is stored as 1250.
     */
    @TypeConverter
    fun longToMoney(value: Long?): Money? = value?.let { Money(it) }

    @TypeConverter
    fun weightToLong(value: Weight?): Long? = value?.value

    @TypeConverter
    fun longToWeight(value: Long?): Weight? = value?.let { Weight(it) }

    @TypeConverter
    fun priceToLong(value: Price?): Long? = value?.value

    @TypeConverter
    fun longToPrice(value: Long?): Price? = value?.let { Price(it) }

    @TypeConverter
    fun priceVariableValueToLong(value: PriceVariableValue?): Long? = value?.value

    @TypeConverter
    fun longToPriceVariableValue(value: Long?): PriceVariableValue? = value?.let { PriceVariableValue(it) }

    // Percentage converters (stored as Long)
    @TypeConverter
    fun percentageToLong(value: Percentage?): Long? = value?.value

    @TypeConverter
    fun longToPercentage(value: Long?): Percentage? = value?.let { Percentage(it) }

    // PricingUnit converters
    @TypeConverter
    fun pricingUnitToString(value: PricingUnit?): String? = value?.encoding

    /**
     * The text stored is the encoding property, not an enum-style name, so reading must go through
     * PricingUnit.fromEncoding.
     */
    @TypeConverter
    fun stringToPricingUnit(value: String?): PricingUnit? = value?.let { PricingUnit.fromEncoding(it) }

    // PaymentMethod converters
    @TypeConverter
    fun paymentMethodToString(value: PaymentMethod?): String? = value?.toString()

    @TypeConverter
    fun stringToPaymentMethod(value: String?): PaymentMethod? = value?.let { PaymentMethod.fromString(it) }

    // PackageStatus converters
    @TypeConverter
    fun packageStatusToString(value: PackageStatus?): String? = value?.toString()

    @TypeConverter
    fun stringToPackageStatus(value: String?): PackageStatus? = value?.let { PackageStatus.fromString(it) }

    // Nullable Uuid converters
    @TypeConverter
    fun uuidToString(value: Uuid?): String? = value?.toString()

    /**
     * Uuid.parse throws IllegalArgumentException on malformed text, and that exception reaches the
     * caller.
     */
    @TypeConverter
    fun stringToUuid(value: String?): Uuid? = value?.let { Uuid.parse(it) }

    /**
     * Any Identifiable is written as its uuid text, in the same format uuidToString produces.
     */
    @TypeConverter
    fun modelIdToString(value: Identifiable?): String? = uuidToString(value?.uuid)

    @TypeConverter
    fun ipCameraIdToString(value: IpCameraId?): String? = uuidToString(value?.uuid)

    /**
     * A null string stays null through stringToUuid, and only a parsed Uuid is wrapped.
     */
    @TypeConverter
    fun stringToIpCameraId(value: String?): IpCameraId? = stringToUuid(value)?.let { IpCameraId(it) }

    /**
     * This stores the DeviceId's inner value as text, which stringToDeviceId reads back with
     * Uuid.parse.
     */
    @TypeConverter
    fun deviceIdToString(value: DeviceId?): String? = value?.value?.toString()

    @TypeConverter
    fun stringToDeviceId(value: String?): DeviceId? = value?.let { DeviceId(Uuid.parse(it)) }

    /**
     * Change.Raw writes its stored text unchanged, so a row that failed to decode earlier is saved
     * exactly as it was, not wrapped again as JSON.
     */
    @TypeConverter
    fun changeToString(value: Change?): String? =
        when (value) {
            null -> null
            is Change.Raw -> value.raw
            else -> json.encodeToString(Change.serializer(), value)
        }

    @TypeConverter
    fun stringToChange(value: String?): Change? {
        if (value == null) {
            return null
        }
        // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
        // malformed JSON and unknown types are caught here. The log gives only the text length and
        // the row comes back as Change.Raw.
        return try {
            json.decodeFromString(Change.serializer(), value)
        } catch (e: IllegalArgumentException) {
            logger.e(e) { "Unable to decode queued change (${value.length} chars)" }
            Change.Raw(value)
        }
    }

    // Currency converters
    @TypeConverter
    fun currencyToString(value: Currency?): String? = value?.toString()

    /**
     * The code is written with toString and read with Currency.forCode, so this round trip depends
     * on toString returning the currency code.
     */
    @TypeConverter
    fun stringToCurrency(value: String?): Currency? = value?.let { Currency.forCode(it) }

    // OwnershipMode converters
    @TypeConverter
    fun ownershipModeToString(value: OwnershipMode?): String? = value?.name

    /**
     * The constant name is stored, so renaming an OwnershipMode constant makes existing rows fail
     * in valueOf with IllegalArgumentException.
     */
    @TypeConverter
    fun stringToOwnershipMode(value: String?): OwnershipMode? = value?.let { OwnershipMode.valueOf(it) }

    // TillMovementType converter
    @TypeConverter
    fun tillMovementTypeToString(value: TillMovementType?): String? = value?.name

    /**
     * Like the other enums here, this stores the constant name, and valueOf rejects any text that
     * is not a current constant name.
     */
    @TypeConverter
    fun stringToTillMovementType(value: String?): TillMovementType? = value?.let { TillMovementType.valueOf(it) }

    // TillCountKind converter
    @TypeConverter
    fun tillCountKindToString(value: TillCountKind?): String? = value?.name

    // AuditReason converters
    @TypeConverter
    fun auditReasonToString(value: AuditReason?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException for a name that is not an AuditReason constant, and
     * unlike the Change converter, this error is not caught.
     */
    @TypeConverter
    fun stringToAuditReason(value: String?): AuditReason? = value?.let { AuditReason.valueOf(it) }

    /**
     * With ignoreUnknownKeys set, JSON keys that Change's serializers don't declare are skipped
     * instead of causing a decode failure.
     */
    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }
}

/** An instant as ISO-8601 text in UTC with all nine fraction digits. */
private val instantText: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC)
