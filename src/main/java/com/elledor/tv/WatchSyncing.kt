/*
 * Feeds runtime syncing flags to a SyncingCollector; collection never completes normally.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchSyncing(): Nothing = runtime.syncing.collect(SyncingCollector(this))
