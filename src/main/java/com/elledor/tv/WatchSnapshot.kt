/*
 * Feeds telemetry snapshots to a SnapshotCollector; collection never completes normally.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchSnapshot(): Nothing = telemetry.snapshot.collect(SnapshotCollector(this))
