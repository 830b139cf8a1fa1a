/*
 * Result of asking whether an account is active, including an undetermined case.
 */
package com.dortano.offline.data.change

enum class AccountCheck {
    Active,
    Inactive,
    Unknown
}
