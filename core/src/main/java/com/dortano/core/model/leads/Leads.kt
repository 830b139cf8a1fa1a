package com.dortano.core.model.leads

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A transaction report kept by the outside leads service. */
@Serializable
data class Lead(
    val id: Uuid,
    @SerialName("store_id") val storeId: Int? = null,
    @SerialName("transaction_number") val transactionNumber: String? = null,
    val status: String,
    @SerialName("submitted_at") val submittedAt: Instant? = null,
)

/** A person the leads service says must not be bought from. */
@Serializable
data class DoNotBuy(
    val id: String,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("given_names") val givenNames: String? = null,
    @SerialName("license_number") val licenseNumber: String? = null,
    val reason: String? = null,
    @SerialName("listed_at") val listedAt: Instant? = null,
)
