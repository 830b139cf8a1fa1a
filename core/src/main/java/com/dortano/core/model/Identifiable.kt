package com.dortano.core.model

import kotlin.uuid.Uuid

/** A model id: a uuid in a type of its own. */
interface Identifiable {
    /**
     * Nullable, so any code that reads it has to handle an id that has no uuid.
     */
    val uuid: Uuid?
}
