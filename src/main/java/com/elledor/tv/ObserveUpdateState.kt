package com.elledor.tv

/**
 * Passes each update state to showUpdateState; returning Nothing, it ends only by exception or
 * cancellation.
 */
suspend fun observeUpdateState(activity: TvActivity): Nothing = activity.runtime.updates.state.collect { activity.showUpdateState(it) }
