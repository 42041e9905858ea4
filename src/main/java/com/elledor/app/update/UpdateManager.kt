package com.elledor.app.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateManager {
    suspend fun checkVersion(channel: UpdateChannel): RemoteVersion = withContext(Dispatchers.IO) {
        val json = fetch(manifestUrl(channel)) { JSONObject(it.inputStream.bufferedReader().readText()) }
        RemoteVersion(
            versionName = json.getString("versionName"),
            versionCode = json.getInt("versionCode"),
            apkUrl = json.getString("apkUrl"),
            sha256 = json.getString("sha256"),
            sizeBytes = json.optLong("sizeBytes", 0L),
            mirrors = json.optJSONArray("mirrors")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty(),
            channel = channel,
        )
    }

    /**
     * Tries apkUrl, then each mirror the channel accepts, into TvUpdates.file's place; the next
     * source overwrites a failed one's partial file. Throws when every source fails.
     */
    suspend fun downloadApk(
        context: Context,
        remote: RemoteVersion,
        onProgress: (DownloadProgress) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val target = File(context.cacheDir, "updates/${remote.channel.apkName}")
        target.parentFile?.mkdirs()
        var failure: Exception? = null
        for (source in listOf(remote.apkUrl) + remote.mirrors.filter(remote.channel::accepts)) {
            try {
                fetch(source) { connection ->
                    val total = connection.contentLengthLong.takeIf { it > 0 } ?: remote.sizeBytes
                    val started = System.nanoTime()
                    var done = 0L
                    connection.inputStream.use { input ->
                        target.outputStream().use { output ->
                            input.forEachChunk { buffer, read ->
                                output.write(buffer, 0, read)
                                done += read
                                val elapsed = ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
                                onProgress(DownloadProgress(done, total, done * 1000 / elapsed))
                            }
                        }
                    }
                }
                return@withContext target
            } catch (error: Exception) {
                failure = error
            }
        }
        target.delete()
        throw IOException("UPDATE_DOWNLOAD_FAILED", failure)
    }

    fun verifySha256(file: File, sha256: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> input.forEachChunk { buffer, read -> digest.update(buffer, 0, read) } }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256, ignoreCase = true)
    }

    /** Reads the stream to its end in 64 KiB chunks, handing each chunk and its length to [block]. */
    private inline fun InputStream.forEachChunk(block: (ByteArray, Int) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            block(buffer, read)
        }
    }

    /** The system property `elledor.update.url` (e.g. https://127.0.0.1:8443) replaces the scheme and host. */
    private fun manifestUrl(channel: UpdateChannel): String {
        val base = System.getProperty("elledor.update.url") ?: return channel.manifestUrl
        return base.trimEnd('/') + URL(channel.manifestUrl).file
    }

    private fun <T> fetch(url: String, read: (HttpsURLConnection) -> T): T {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            return read(connection)
        } finally {
            connection.disconnect()
        }
    }
}
