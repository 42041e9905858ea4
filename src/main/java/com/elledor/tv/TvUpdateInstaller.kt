/*
 * Performs steps in strict order: validate, confirm VPN disconnect within 30 seconds, then
 * install; false or timeout aborts before installing.
 */
package com.elledor.tv

import kotlinx.coroutines.withTimeout

object TvUpdateInstaller {
    suspend fun run(
        validate: suspend () -> Unit,
        disconnect: suspend () -> Boolean,
        install: () -> Unit
    ) {
        validate()
        if (withTimeout(30_000) { disconnect() }.not()) {
            throw IllegalStateException("VPN_STOP_NOT_CONFIRMED")
        }
        install()
    }
}
