package com.dortano.core.model

import io.fluidsonic.currency.Currency

/*
 * Stand-ins for models of other domains that tickets and items show (account, customers,
 * vehicles), with only what the ticket and item code reads. The domains that own them
 * replace these.
 */

/** The account a ticket is opened for. */
data class Account(val id: AccountId, val currency: Currency)

/** A customer as a ticket shows it (driver or vendor). */
data class LeadKey(val id: CustomerId, val familyName: String?, val givenNames: String?)

/** A vehicle as a ticket shows it. */
data class Vehicle(val id: VehicleId, val customerId: CustomerId?, val plateNumber: String?)
