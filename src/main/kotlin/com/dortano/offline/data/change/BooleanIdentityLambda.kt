/*
 * Suspend function value that returns its Boolean argument unchanged.
 */
package com.dortano.offline.data.change

internal class BooleanIdentityLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(p1: Boolean): Boolean {
        return p1
    }
}
