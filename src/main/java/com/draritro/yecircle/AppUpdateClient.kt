package com.draritro.yecircle

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Android app updates: the release manifest comes from the V4 server the app is using
 * (apiBaseUrl + MANIFEST_PATH, same envelope as every V4 answer); the APK is downloaded to the
 * cache, checked against the manifest's sha256 and handed to the system installer.
 */
object AppUpdateClient {
    const val MANIFEST_PATH = "/app-update/android"

    /** Set by V4Api whenever it selects a server. */
    @Volatile
    var apiBaseUrl: String = ""

    suspend fun fetchManifest(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val base = apiBaseUrl.trimEnd('/').takeIf { it.isNotBlank() } ?: return@withContext null
        val connection = (URL(base + MANIFEST_PATH).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode !in 200..299) return@withContext null
            val root = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val data = root.optJSONObject("data") ?: root
            AppUpdateInfo(
                versionName = data.string("version_name"),
                versionCode = data.int("version_code"),
                apkUrl = data.string("apk_url"),
                sha256 = data.string("sha256"),
                releaseNotes = data.string("release_notes")
            ).takeIf { it.apkUrl.isNotBlank() && it.versionCode > 0 }
        } finally {
            connection.disconnect()
        }
    }

    /** Reports progress in percent; a file whose sha256 differs from the manifest's is deleted and fails. */
    suspend fun download(context: Context, info: AppUpdateInfo, onProgress: suspend (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, "yecircle-${info.versionCode}.apk")
            val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
            }
            try {
                check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
                val digest = MessageDigest.getInstance("SHA-256")
                val total = connection.contentLengthLong
                var received = 0L
                var lastPercent = -1
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            received += read
                            val percent = if (total > 0) (received * 100 / total).toInt().coerceIn(0, 100) else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
                    target.delete()
                    throw IllegalStateException("sha256 mismatch")
                }
                target
            } finally {
                connection.disconnect()
            }
        }

    fun installIntent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
