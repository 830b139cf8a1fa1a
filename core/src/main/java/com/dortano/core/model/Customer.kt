package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** A customer (a seller or a driver) with the front and back pictures of their license. */
data class Customer(
    val id: CustomerId,
    val familyName: String?,
    val givenNames: String?,
    val dateOfBirth: LocalDate?,
    val licenseNumber: String?,
    val licenseExpDate: LocalDate?,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val banned: Boolean,
    val priceListId: PriceListId?,
    val createdAt: Instant,
    val front: Picture?,
    val back: Picture?,
)

/** What the leads service is asked about: the customer record itself. */
typealias LeadKey = Customer

/** The labels of a customer's license pictures. */
enum class LicensePictureLabel(val value: String) {
    /**
     * Stored labels are [value], not the constant names, so renaming a constant keeps stored
     * labels intact, while changing a value does not.
     */
    Front("license_front"),
    Back("license_back"),
}
