package com.elledor.tv

/**
 * Thin suspend wrapper; exceptions from validateReady reach the caller unchanged.
 */
suspend fun validateUpdateReady(updates: TvUpdates) {
    updates.validateReady()
}
