/*
 * Builds CustomerEntity cache rows from either a network CustomerDTO or a local CustomerSave,
 * copying fields one-for-one and gathering the six flat address fields into one Address. It also
 * turns a cached ticket summary's customer into a LeadKey with front and back license pictures
 * found by label. The object keeps no state, so calls need no order.
 */
package com.dortano.offline.data.customer

import com.dortano.core.model.Address
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.LicensePictureLabel
import com.dortano.core.model.LeadKey
import com.dortano.core.network.model.CustomerDTO
import com.dortano.offline.data.picture.toModel
import com.dortano.offline.database.cache.model.CachedTicketSummary
import com.dortano.offline.database.cache.model.CustomerEntity

/** Maps customers between the network, the cache and the app. */
object CustomerMapper {

/**
 * Wraps the raw DTO id in CustomerId and passes the address fields to Address by position, so they
 * must stay in the order address1, address2, town, region, postcode, country.
 */
fun toEntity(dto: CustomerDTO) =
    CustomerEntity(
        id = CustomerId(dto.id),
        accountId = dto.accountId,
        familyName = dto.familyName,
        givenNames = dto.givenNames,
        dateOfBirth = dto.dateOfBirth,
        licenseNumber = dto.licenseNumber,
        licenseExpDate = dto.licenseExpDate,
        address = Address(dto.address1, dto.address2, dto.town, dto.region, dto.postcode, dto.country),
        phoneNumber = dto.phoneNumber,
        email = dto.email,
        companyName = dto.companyName,
        accountNumber = dto.accountNumber,
        taxId = dto.taxId,
        banned = dto.banned,
        priceListId = dto.priceListId,
        createdAt = dto.createdAt,
    )

/**
 * Unlike the DTO path, save.id is used as it stands, and Address gets named arguments, so its
 * parameter order does not matter here.
 */
fun toEntity(
    save: CustomerSave
) = CustomerEntity(
    id = save.id,
    accountId = save.accountId,
    familyName = save.familyName,
    givenNames = save.givenNames,
    dateOfBirth = save.dateOfBirth,
    licenseNumber = save.licenseNumber,
    licenseExpDate = save.licenseExpDate,
    companyName = save.companyName,
    accountNumber = save.accountNumber,
    address = Address(
        address1 = save.address1,
        address2 = save.address2,
        town = save.town,
        region = save.region,
        postcode = save.postcode,
        country = save.country
    ),
    phoneNumber = save.phoneNumber,
    email = save.email,
    taxId = save.taxId,
    banned = save.banned,
    priceListId = save.priceListId,
    createdAt = save.createdAt
)

fun toCustomer(
    cached: CachedTicketSummary
) = cached.customer.run {
    // Takes the first picture whose label equals the front label value; with no match front is
    // null, and any later matches are ignored.
    val front = cached.pictures
        .firstOrNull { it.label == LicensePictureLabel.Front.value }
        ?.let { toModel(it) }

    // Same lookup as above, for the back picture.
    val back = cached.pictures
        .firstOrNull { it.label == LicensePictureLabel.Back.value }
        ?.let { toModel(it) }

    // Fields come from the summary's customer through run; front and back stay null when no
    // picture matched.
    LeadKey(
        id = id,
        familyName = familyName,
        givenNames = givenNames,
        dateOfBirth = dateOfBirth,
        licenseNumber = licenseNumber,
        licenseExpDate = licenseExpDate,
        address = address,
        phoneNumber = phoneNumber,
        email = email,
        companyName = companyName,
        accountNumber = accountNumber,
        taxId = taxId,
        banned = banned,
        priceListId = priceListId,
        createdAt = createdAt,
        front = front,
        back = back
    )
}
}
