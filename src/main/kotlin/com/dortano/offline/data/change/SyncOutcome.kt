/*
 * Possible results of syncing a change. Transient and Terminal carry an optional cause, while
 * AccountInactive carries only a message.
 */
package com.dortano.offline.data.change

sealed interface SyncOutcome {
    data object Sent : SyncOutcome

    data class Transient(val message: String?, val exception: Throwable?) : SyncOutcome

    data class AccountInactive(val message: String) : SyncOutcome

    data class Terminal(val message: String, val exception: Throwable?) : SyncOutcome
}
