package com.elledor.app.update

/**
 * Describes one published update: its version, APK URL, SHA-256 and optional size and mirror URLs,
 * with MOBILE as the default channel.
 */
data class RemoteVersion(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long = 0L,
    val mirrors: List<String> = emptyList(),
    val channel: UpdateChannel = UpdateChannel.MOBILE
)
