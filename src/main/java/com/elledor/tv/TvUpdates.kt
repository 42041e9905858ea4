/*
 * Tracks whether a newer TV build exists, downloads it and verifies the APK before it can be
 * installed. A loop started at construction first restores an earlier verified download from
 * preferences. It then polls readVersion every five minutes while the UI is visible or the VPN is
 * active, and foreground forces a check. Results are published through the state StateFlow.
 * download fills it with progress and then ready, and saves the verified version as "pending" so
 * restore can bring it back after a restart. The checking, downloading and installing flags keep
 * checks and downloads from overlapping, and per-version "later" timestamps snooze offers for a
 * day.
 */
package com.elledor.tv

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import com.elledor.app.update.RemoteVersion
import com.elledor.app.update.UpdateChannel
import com.elledor.app.update.UpdateManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

internal class TvUpdates(
    private val app: Context,
    private val scope: CoroutineScope,
    private val vpnActive: () -> Boolean,
    private val readVersion: suspend () -> RemoteVersion = {
        UpdateManager.checkVersion(UpdateChannel.TV)
    },
) {
    // Snapshot for observers; ready means the file at file passed validateApk for remote, and
    // progress is a whole percent.
    data class State(
        val remote: RemoteVersion? = null,
        val ready: Boolean = false,
        val downloading: Boolean = false,
        val progress: Int = 0,
        val message: String = "",
    )

    private val prefs = app.getSharedPreferences("tv_updates", Context.MODE_PRIVATE)
    val state = MutableStateFlow(State())
    var visible = false
    var installing = false
    private var checking = false
    private var offeredCode = 0
    // Starting one interval in the past makes the elapsed-time test in checkVersion pass on the
    // first poll, even when elapsedRealtime is still small after boot.
    private var lastCheck = -CHECK_INTERVAL_MS
    // Completed once restore ends, so checkVersion waits instead of overwriting a restored ready
    // state.
    private val restored = CompletableDeferred<Unit>()

    val file get() = File(app.cacheDir, "updates/${UpdateChannel.TV.apkName}")

    init {
        scope.launch {
            // The finally block completes restored even if restore throws, so checks never wait
            // forever.
            try { restore() } finally { restored.complete(Unit) }
            while (isActive) {
                if (visible || vpnActive()) checkVersion()
                // If the last check was 60 s ago this sleeps 240 s; coerceIn keeps the sleep
                // between 1 s and one full interval.
                val wait = if (visible || vpnActive()) {
                    (CHECK_INTERVAL_MS - (SystemClock.elapsedRealtime() - lastCheck))
                        .coerceIn(1_000, CHECK_INTERVAL_MS)
                } else CHECK_INTERVAL_MS
                delay(wait)
            }
        }
    }

    fun foreground() {
        visible = true
        // force only skips the interval test; a running check, download or install still makes
        // checkVersion return early.
        scope.launch { checkVersion(force = true) }
    }

    // A version is offered at most once per instance, and not while its snooze is active.
    fun shouldOffer(remote: RemoteVersion) = !installing && offeredCode != remote.versionCode &&
        !snoozed(remote)

    fun offered(remote: RemoteVersion) { offeredCode = remote.versionCode }

    fun later(remote: RemoteVersion) {
        // The snooze ends 24 hours (86,400,000 ms) later by wall clock, and keys are per version
        // code, so a newer build is not snoozed.
        prefs.edit().putLong("later_${remote.versionCode}", System.currentTimeMillis() + 86_400_000L).apply()
    }

    fun snoozed(remote: RemoteVersion): Boolean =
        prefs.getLong("later_${remote.versionCode}", 0) > System.currentTimeMillis()

    suspend fun checkVersion(force: Boolean = false, manual: Boolean = false) {
        restored.await()
        if (checking || state.value.downloading || installing) return
        if (!force && SystemClock.elapsedRealtime() - lastCheck < CHECK_INTERVAL_MS) return
        checking = true
        lastCheck = SystemClock.elapsedRealtime()
        try {
            val remote = readVersion()
            // Tested again because a download or install may have started while readVersion was
            // suspended.
            if (state.value.downloading || installing) return
            validateManifest(remote)
            // A build that is not newer than the running one clears the state and drops any
            // pending record.
            if (remote.versionCode <= BuildConfig.VERSION_CODE) {
                state.value = State(message = if (manual) "Установлена актуальная версия" else "")
                prefs.edit().remove("pending").apply()
                return
            }
            // Stays ready only if the same hash was already verified and the file still exists;
            // otherwise a fresh download is needed.
            val ready = state.value.remote?.sha256 == remote.sha256 && state.value.ready && file.isFile
            state.value = State(remote = remote, ready = ready)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures of background checks stay silent; only a manual check shows a message.
            if (manual) state.value =
                state.value.copy(message = "Не удалось проверить обновления. Попробуйте позже.")
        } finally {
            checking = false
        }
    }

    fun download(remote: RemoteVersion) {
        if (state.value.downloading || installing) return
        state.value = State(remote = remote, downloading = true)
        scope.launch {
            try {
                val downloaded = UpdateManager.downloadApk(app, remote) { progress ->
                    state.value = state.value.copy(progress = (progress.fraction * 100).toInt())
                }
                withContext(Dispatchers.IO) { validateApk(downloaded, remote) }
                // The record is written only after validation passes, so restore only revives a
                // file that was checked once.
                prefs.edit().putString("pending", JSONObject()
                    .put("versionName", remote.versionName)
                    .put("versionCode", remote.versionCode)
                    .put("sha256", remote.sha256)
                    .put("sizeBytes", remote.sizeBytes)
                    .toString()).apply()
                state.value = State(remote = remote, ready = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                state.value = State(remote = remote, message = "Не удалось скачать или проверить обновление. Повторите загрузку.")
            }
        }
    }

    // Throws IllegalStateException unless a verified download is recorded, and checks the file
    // again because the cache may have changed since.
    suspend fun validateReady() = withContext(Dispatchers.IO) {
        check(state.value.ready)
        validateApk(file, checkNotNull(state.value.remote))
    }

    private suspend fun restore() {
        // With no record there is no download to revive, and the state stays at its defaults.
        val pending = prefs.getString("pending", null) ?: return
        try {
            val data = JSONObject(pending)
            val remote = RemoteVersion(
                versionName = data.getString("versionName"),
                versionCode = data.getInt("versionCode"),
                apkUrl = "https://update-host.example${UpdateChannel.TV.apkPath}",
                sha256 = data.getString("sha256"),
                sizeBytes = data.getLong("sizeBytes"),
                channel = UpdateChannel.TV,
            )
            withContext(Dispatchers.IO) { validateApk(file, remote) }
            state.value = State(remote = remote, ready = true)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any parse or validation failure discards both the record and the file, so that APK
            // is never offered.
            prefs.edit().remove("pending").apply()
            withContext(Dispatchers.IO) { file.delete() }
        }
    }

    // Throws at the first failed check: manifest fields, then size and hash, then package name,
    // version and signers.
    internal fun validateApk(apk: File, remote: RemoteVersion) {
        validateManifest(remote)
        check(apk.isFile && apk.length() == remote.sizeBytes &&
            UpdateManager.verifySha256(apk, remote.sha256))
        val archive = checkNotNull(app.packageManager.getPackageArchiveInfo(
            apk.absolutePath, PackageManager.GET_SIGNATURES))
        val installed = app.packageManager.getPackageInfo(
            app.packageName, PackageManager.GET_SIGNATURES)
        // Requiring a higher versionCode than the installed package rejects same-version and older
        // archives.
        check(archive.packageName == app.packageName &&
            archive.versionCode == remote.versionCode &&
            archive.versionName == remote.versionName &&
            archive.versionCode > installed.versionCode)
        val local = installed.signatures?.toSet().orEmpty()
        // Signer sets must be equal; an installed package that reports no signatures also counts
        // as a mismatch.
        if (local.isEmpty() || archive.signatures?.toSet() != local) {
            throw IllegalStateException("UPDATE_SIGNER_MISMATCH")
        }
    }

    internal fun validateManifest(remote: RemoteVersion) {
        check(remote.channel == UpdateChannel.TV && UpdateChannel.TV.accepts(remote.apkUrl))
        check(remote.versionCode > 0 && remote.versionName.isNotBlank())
        // Exactly 64 hex digits, the hex length of a SHA-256 digest.
        check(Regex("[a-fA-F0-9]{64}").matches(remote.sha256))
        // At most 100 MiB
        check(remote.sizeBytes in 1..104_857_600L)
    }

    internal companion object {
        /**
         * Five minutes in milliseconds.
         */
        const val CHECK_INTERVAL_MS = 5 * 60_000L
    }
}
