/*
 * Re-renders the activity on every syncing flag emission, without passing the Boolean on.
 */
package com.elledor.tv

import kotlinx.coroutines.flow.FlowCollector

internal class SyncingCollector(private val activity: TvActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { activity.render() }
}
