/*
 * Feeds each servers emission to flags.update; collectLatest cancels an unfinished update when a
 * newer list arrives.
 */
package com.elledor.tv

import kotlinx.coroutines.flow.collectLatest

suspend fun updateFlagsOnServers(activity: TvActivity) {
    activity.runtime.run { servers.collectLatest { flags.update(it) } }
}
