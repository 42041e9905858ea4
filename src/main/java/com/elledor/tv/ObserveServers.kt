/*
 * Redraws the activity on each servers emission and ends only by exception or cancellation.
 */
package com.elledor.tv

suspend fun observeServers(activity: TvActivity): Nothing = activity.runtime.servers.collect { activity.render() }
