/*
 * Re-renders the activity on every ping map emission, without passing the map on.
 */
package com.elledor.tv

import kotlinx.coroutines.flow.FlowCollector

internal class PingsCollector(private val activity: TvActivity) : FlowCollector<Map<String, Long?>> {
    override suspend fun emit(value: Map<String, Long?>) { activity.render() }
}
