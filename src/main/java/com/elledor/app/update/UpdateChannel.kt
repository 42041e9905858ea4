package com.elledor.app.update

import java.net.URL

/**
 * Pairs each update channel with its manifest URL and the one APK path it allows. accepts() checks
 * a download URL against that channel.
 */
enum class UpdateChannel(
    val manifestUrl: String,
    val apkPath: String
) {
    MOBILE(
        manifestUrl = "https://updates.example/Android/version.json",
        apkPath = "/Android/VPN_FREEDOM_RELEASE.apk"
    ),
    TV(
        manifestUrl = "https://updates.example/Smart-TV/version.json",
        apkPath = "/Smart-TV/VPN_FREEDOM_TV_RELEASE.apk"
    );

    /**
     * For MOBILE this is VPN_FREEDOM_RELEASE.apk.
     */
    val apkName: String
        get() = apkPath.substringAfterLast('/')

    /**
     * Returns true only for https with no user info or fragment, and a path equal to apkPath. TV
     * also accepts releases/<positive number>-<64 hex>/ paths. A malformed URL makes URL() throw,
     * which yields false.
     */
    fun accepts(value: String): Boolean {
        return runCatching {
            val url = URL(value)
            val stableApk = url.path == apkPath
            val immutableApk = this == TV && Regex(
                """/Smart-TV/releases/[1-9][0-9]*-[a-f0-9]{64}/VPN_FREEDOM_TV_RELEASE\.apk"""
            ).matches(url.path)
            url.protocol.equals("https", ignoreCase = true) &&
                (stableApk || immutableApk) &&
                url.userInfo == null &&
                url.ref == null
        }.getOrDefault(false)
    }
}
