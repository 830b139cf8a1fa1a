package com.dortano.core.model

/** A queued change as the app shows it: its queue id, kind, content and last error. */
data class Change2(val id: Long, val type: String, val payload: Change, val error: String?)

/** The change at the head of the queue, null while the queue is empty. */
data class ChangeStatus(val change: Change?)

/** The queued changes whose last send failed, with why. */
data class ChangeErrors(val errors: List<ChangeError>)

/**
 * The change that failed and the text of its last failure; [error] is null when that failure had
 * no text.
 */
data class ChangeError(val change: Change, val error: String?)

/** A queued change that could not be read back; it can never be sent. */
class ChangeDeserializationException(message: String) : Exception(message)

/** A file on this machine: its path, and whether the path is absolute. */
data class FileKey(val path: String, val absolute: Boolean)

/**
 * Whether the device currently has a connection to the network.
 */
enum class NetworkStatus { CONNECTED, DISCONNECTED }
