package com.dortano.core.model

import java.io.IOException

/**
 * Why a sync or a send went wrong, kept to show to the user and to report.
 */
open class ChangeRecord(val cause: Throwable?) {
    /** The text to show, or null when there is none. */
    open fun resolve(): String? = cause?.message

    /**
     * Falls back to the cause itself; with no cause at all this gives the text "null", never a
     * null string.
     */
    override fun toString(): String = resolve() ?: cause.toString()
}

/** The local cache could not be read or written. */
class LocalStorageError(cause: IOException) : ChangeRecord(cause)
