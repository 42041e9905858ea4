/*
 * Suspending wrapper that hands the readiness check to the given TvUpdates instance.
 */
package com.elledor.tv

internal suspend fun validateUpdateReady(updates: TvUpdates) {
    updates.validateReady()
}
