/*
 * Runs at boot as a foreground service and tries to bring the VPN up on the favourite server
 * without opening the app. It enters the foreground first, then re-checks the auto-start settings,
 * points the stored connection at the favourite, loads it, and checks for VPN consent before
 * anything connects. The connect request goes through VpnNotificationActionService, and a
 * coroutine polls VpnNotificationController until it reports CONNECTED or ERROR, or until the
 * attempts run out. On success the notification is removed. On any failure it is replaced by a
 * notification that opens the app. The shared coroutine scope is cancelled in onDestroy, which
 * stops any poll still running.
 */
package com.elledor.app.autoconnect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.elledor.app.vpn.VpnNotificationActionService
import com.elledor.app.vpn.VpnNotificationController
import com.elledor.app.vpn.VpnNotificationStore
import com.elledor.core.AppEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoConnectBootService : Service() {
    /**
     * Polling runs on the main thread under a SupervisorJob, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The service is started with startForegroundService on O and later, so startForeground must
     * be called before any early return. Every path returns START_NOT_STICKY, so the system does
     * not restart the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        startAsForeground(buildNotification("Подключаю VPN к избранному серверу…"))
        // This repeats the boot receiver's check. Stopping here also removes the notification that
        // was just posted.
        if (!AutoConnectStore.isAutoStartEnabled(this) || AutoConnectStore.getMode(this) != "BOOT") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Fails only when a favourite server is set and retarget returns false. With no favourite
        // set, the stored target is used unchanged.
        AutoConnectStore.getFavoriteServer(this)?.takeIf { !VpnNotificationStore.retarget(this, it) }?.let {
            fallback("Не удалось подготовить избранный сервер — откройте приложение")
            return START_NOT_STICKY
        }
        val target = VpnNotificationStore.load(this) ?: run {
            fallback("Нет сохранённых данных подключения — откройте приложение")
            return START_NOT_STICKY
        }
        // A non-null result means the user has not yet given VPN consent. A service cannot show
        // that dialog, so the work is handed back to the app.
        if (VpnService.prepare(this) != null) {
            fallback("Нужно разрешение Android на VPN — откройте приложение")
            return START_NOT_STICKY
        }
        // Sets the controller's state to DISCONNECTED for this target before the connect action is
        // sent.
        VpnNotificationController.state(this, "DISCONNECTED", target, target.server.code)
        startService(Intent(this, VpnNotificationActionService::class.java).setAction("com.elledor.app.notification.CONNECT"))
        scope.launch {
            // The timing is a 1 s wait, then up to 120 checks spaced 500 ms apart, about 1 + 120 ×
            // 0.5 = 61 s in total before giving up.
            delay(1_000)
            // Poll the connection state until it settles or the attempts run out.
            repeat(120) {
                when (VpnNotificationController.current(this@AutoConnectBootService).state) {
                    VpnNotificationController.State.CONNECTED -> {
                        finishSuccessful()
                        return@launch
                    }
                    VpnNotificationController.State.ERROR -> {
                        fallback("Автоподключение не удалось — откройте приложение")
                        return@launch
                    }
                    else -> delay(500)
                }
            }
            // Reached only when none of the 120 checks saw CONNECTED or ERROR.
            fallback("Автоподключение не подтвердилось — откройте приложение")
        }
        return START_NOT_STICKY
    }

    /**
     * The lookup makes repeated calls no-ops. Below O there are no channels, so nothing is done.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Автоподключение VPN",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
    }

    private fun buildNotification(text: String): Notification {
        // A tap opens the app entry with EXTRA_BOOT_LAUNCH set. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notification shares one PendingIntent.
        val launch = PendingIntent.getActivity(
            this,
            0,
            AppEntry.intent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("com.elledor.app.EXTRA_BOOT_LAUNCH", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.elledor.core.R.drawable.ic_vpn_notification)
            .setContentTitle("VPN FREEDOM")
            .setContentText(text)
            .setContentIntent(launch)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
    }

    private fun startAsForeground(notification: Notification) {
        // From API 34 a foreground service type is required. The short-service type is allowed to
        // run only for a limited time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        else startForeground(NOTIFICATION_ID, notification)
    }

    private fun finishSuccessful() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf() without a startId stops the service even if later start commands arrived.
        stopSelf()
    }

    private fun fallback(message: String) {
        // The foreground notification is removed and then re-posted under the same ID as an
        // ordinary one. It therefore stays after the service stops, and auto-cancel clears it on
        // tap.
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(message))
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "vpn_freedom_autoconnect"
        /**
         * Shared by the foreground notification and the fallback notification, so the fallback
         * replaces it.
         */
        private const val NOTIFICATION_ID = 4201
    }
}
