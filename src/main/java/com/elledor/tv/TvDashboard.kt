package com.elledor.tv

import android.graphics.Color

/**
 * File-private, so only code in this file can use these colors.
 */
private val CYAN = Color.rgb(0, 216, 255)
private val GREEN = Color.rgb(24, 243, 134)
private val PURPLE = Color.rgb(193, 76, 255)
private val MUTED = Color.rgb(188, 205, 227)
