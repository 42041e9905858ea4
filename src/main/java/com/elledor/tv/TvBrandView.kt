/*
 * Rasterises the brand SVG from a raw resource into a bitmap whenever the view size changes, then
 * copies that cached bitmap on every draw, so the vector is parsed once and rendered again only on
 * resize.
 */
package com.elledor.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.caverock.androidsvg.SVG

internal class TvBrandView(context: Context) : View(context) {
    private val svg = SVG.getFromResource(resources, R.raw.tv_mobile_brand)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null

    init {
        contentDescription = "VPN FREEDOM"
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // Releases the previous size's pixels before replacing them; a zero or negative size
        // leaves no bitmap, so onDraw draws nothing.
        bitmap?.recycle()
        bitmap = if (width <= 0 || height <= 0) null else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .also {
                // Sizing the SVG document to the view makes the rendering match the bitmap's
                // dimensions.
                svg.documentWidth = width.toFloat()
                svg.documentHeight = height.toFloat()
                svg.renderToCanvas(Canvas(it))
            }
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, paint) }
    }
}
