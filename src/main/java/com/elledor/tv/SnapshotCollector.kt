/*
 * Passes each telemetry snapshot's five fields to the activity screen's setTelemetry, keeping
 * their argument order.
 */
package com.elledor.tv

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(private val activity: TvActivity) : FlowCollector<TvTelemetry.Snapshot> {
    override suspend fun emit(value: TvTelemetry.Snapshot) {
        activity.screen.setTelemetry(value.rx, value.tx, value.elapsed, value.session, value.total)
    }
}
