/*
 * Redraws the activity on every emitted bitmap map; the map itself is only a trigger.
 */
package com.elledor.tv

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal class BitmapMapRenderer(private val activity: TvActivity) : FlowCollector<Map<String, Bitmap>> {
    override suspend fun emit(value: Map<String, Bitmap>) = activity.render()
}
