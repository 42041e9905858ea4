/*
 * Holds a single TvRuntime per application process, created on first access to runtime.
 */
package com.elledor.tv

import android.app.Application

class TvApplication : Application() {
    val runtime by lazy { TvRuntime(this) }
}
