package com.elledor.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.elledor.app.vpn.VpnControlClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** Flag bitmaps by server code, each drawn once off the main thread. */
internal class TvFlagCache(private val app: Context) {
    private val mutableImages = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val images: StateFlow<Map<String, Bitmap>> = mutableImages.asStateFlow()

    suspend fun update(servers: List<VpnControlClient.Server>) {
        val fresh = servers.filter { it.code !in images.value }.distinctBy { it.code }
        if (fresh.isEmpty()) return
        // The row shows the flag in a 28-unit circle; twice that in dp keeps it sharp when scaled.
        val size = (56 * app.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val drawn = withContext(Dispatchers.Default) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            fresh.associate { server ->
                server.code to Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                    Flag.draw(Canvas(it), size / 2f, size / 2f, size / 2f, TvCountries.iso(server.country), paint)
                }
            }
        }
        mutableImages.value = images.value + drawn
    }
}
