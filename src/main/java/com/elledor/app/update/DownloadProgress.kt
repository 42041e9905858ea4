package com.elledor.app.update

/**
 * Snapshot of a download: bytes received, total size and speed.
 */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val bytesPerSecond: Long
) {
    /**
     * For example, 50 of 200 bytes gives 0.25. The result is 0 when totalBytes is not positive.
     */
    val fraction: Float
        get() = if (totalBytes > 0L) {
            (bytesDownloaded.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
        } else {
            0f
        }
}
