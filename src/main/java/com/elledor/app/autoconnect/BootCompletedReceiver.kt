/*
 * After device boot, starts AutoConnectBootService only when auto-start is on in BOOT mode. The
 * service is started as a foreground service on O and later.
 */
package com.elledor.app.autoconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!AutoConnectStore.isAutoStartEnabled(context) || AutoConnectStore.getMode(context) != "BOOT") return
        val service = Intent(context, AutoConnectBootService::class.java)
        // Any exception thrown while starting the service is discarded, so the receiver never
        // crashes.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service)
            else context.startService(service)
        }
    }
}
