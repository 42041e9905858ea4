/*
 * Suspends for as long as telemetry's observeScreen call keeps running.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchScreen() {
    telemetry.observeScreen()
}
