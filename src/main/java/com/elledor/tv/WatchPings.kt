/*
 * Feeds telemetry ping maps to a PingsCollector; collection never completes normally.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchPings(): Nothing = telemetry.pings.collect(PingsCollector(this))
