package com.dortano.core.model

import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/*
 * Stand-ins for models of other domains that tickets and items show (account, customers,
 * vehicles, pictures), with only what the ticket and item code reads. The domains that own them
 * replace these.
 */

/** The account a ticket is opened for. */
data class Account(val id: AccountId, val currency: Currency)

/** A customer as a ticket shows it (driver or vendor). */
data class LeadKey(val id: CustomerId, val familyName: String?, val givenNames: String?)

/** A vehicle as a ticket shows it. */
data class Vehicle(val id: VehicleId, val customerId: CustomerId?, val plateNumber: String?)

/** A picture of a ticket, item or party. */
data class Picture(val accountId: AccountId, val entityId: kotlin.uuid.Uuid, val label: String, val entityPath: String, val modifiedAt: Instant, val localPath: String?)
