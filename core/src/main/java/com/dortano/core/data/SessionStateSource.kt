package com.dortano.core.data

import kotlinx.coroutines.flow.StateFlow

/** Whether a user is signed in. */
interface SessionStateSource {
    /**
     * A StateFlow, so the current signed-in state can be read at once.
     */
    val authenticated: StateFlow<Boolean>
}
