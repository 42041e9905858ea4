package com.elledor.core

import android.content.Context
import android.provider.Settings

object DeviceIdentity {
    /** The device's ANDROID_ID, or null when the system gives none. */
    fun read(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }
}
