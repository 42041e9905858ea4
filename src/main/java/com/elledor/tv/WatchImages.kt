/*
 * Collects runtime image flags into a BitmapMapRenderer; never returns normally.
 */
package com.elledor.tv

internal suspend fun TvActivity.watchImages(): Nothing = runtime.flags.images.collect(BitmapMapRenderer(this))
