/*
 * Describes V4 servers: validates and canonicalizes server addresses, builds server definitions
 * from them, and downloads the list of available servers. fetch tries the primary registry, then
 * the legacy registry, then the built-in fallback; fetchRegistry returns null on any failure so
 * the next source is tried. inspect queries one address's server-info endpoint and throws on
 * failure. Every definition passes through normalizeApiBase, so equal addresses compare equal by
 * apiBaseUrl.
 */
package com.draritro.yecircle

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object V4ServerDirectory {
    const val REGISTRY_URL = "https://api.directory.example/api/yev4/server-directory"
    private const val LEGACY_REGISTRY_URL = "https://legacy.directory.example/v4-servers.json"
    const val DEFAULT_API_BASE = ""
    val fallback = V4ServerDefinition(
        id = "us-main",
        name = "美国主服务器",
        region = "America/Chicago",
        apiBaseUrl = DEFAULT_API_BASE,
        serverInfoUrl = "https://api.directory.example/api/yev4/server-info"
    )

    fun normalizeApiBase(raw: String): String {
        var value = raw.trim()
        require(value.isNotBlank()) { "服务器地址不能为空" }
        if (!value.startsWith("http://") && !value.startsWith("https://")) value = "https://$value"
        val url = runCatching { URL(value) }.getOrNull() ?: throw IllegalArgumentException("服务器地址格式无效")
        val host = url.host.lowercase()
        val scheme = url.protocol.lowercase()
        require(scheme == "https" || host in setOf("localhost", "")) { "生产服务器必须使用 HTTPS" }
        require(url.query == null && url.ref == null) { "服务器地址不能包含查询参数" }
        var path = url.path.trimEnd('/')
        if (path.endsWith("/server-info")) path = path.removeSuffix("/server-info").trimEnd('/')
        if (path.isBlank()) path = ""
        // Any other path, including a bare host, is rejected.
        require(path.endsWith("/api/yev4") || path.endsWith("/api/v4")) { "服务器地址需要以 /api/yev4 或 /api/v4 结尾" }
        return "${url.protocol.lowercase()}://${url.authority}$path"
    }

    fun definition(apiBaseUrl: String, id: String = "", name: String = "", region: String = "", status: String = "available", independentData: Boolean = true): V4ServerDefinition {
        val base = normalizeApiBase(apiBaseUrl)
        // With no id, one is derived from the normalized base, so the same address always gets the
        // same custom id.
        val safeId = id.trim().ifBlank { "custom-${sha256(base).take(16)}" }
        return V4ServerDefinition(safeId, name.trim().ifBlank { "" }, region.trim().ifBlank { "" }, base, "$base/server-info", status, independentData)
    }

    suspend fun fetch(): List<V4ServerDefinition> = withContext(Dispatchers.IO) {
        // Primary registry, then the legacy registry, then the built-in fallback server.
        (fetchRegistry(REGISTRY_URL) ?: fetchRegistry(LEGACY_REGISTRY_URL) ?: listOf(fallback)).distinctBy { it.apiBaseUrl }
    }

    /**
     * Returns null rather than an empty list, so an unusable registry lets fetch fall through to
     * the next source.
     */
    private fun fetchRegistry(address: String): List<V4ServerDefinition>? = runCatching {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; setRequestProperty("Accept", "application/json"); connectTimeout = 8_000; readTimeout = 8_000
            useCaches = false; setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (connection.responseCode !in 200..299) return@runCatching null
            val root = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A missing success flag is accepted; only an explicit false rejects the response.
            if (root.has("success") && !root.optBoolean("success")) return@runCatching null
            // Accepts the server list either wrapped in a data object or at the top level.
            val data = root.optJSONObject("data") ?: root
            val servers = data.optJSONArray("servers") ?: return@runCatching null
            buildList<V4ServerDefinition> {
                for (index in 0 until servers.length()) {
                    val item = servers.optJSONObject(index) ?: continue
                    val status = item.optString("status", "available")
                    if (status != "available") continue
                    // Entries with an invalid address are skipped silently instead of failing the
                    // whole list.
                    runCatching { normalizeApiBase(item.optString("apiBaseUrl")) }.onSuccess { base ->
                        add(definition(base, item.optString(""), item.optString("name"), item.optString("region"), status, item.optBoolean("independentData", true)))
                    }
                }
            }.ifEmpty { null }
        } finally { connection.disconnect() }
    }.getOrNull()

    /**
     * Unlike fetchRegistry, this throws on a bad status, an unsuccessful response or a missing
     * data object. The success flag must be present and true.
     */
    suspend fun inspect(rawAddress: String): V4ServerDefinition = withContext(Dispatchers.IO) {
        val base = normalizeApiBase(rawAddress)
        val connection = (URL("$base/server-info").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; setRequestProperty("Accept", "application/json"); connectTimeout = 8_000; readTimeout = 8_000
            useCaches = false; setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            check(connection.responseCode in 200..299) { "服务器不可用（HTTP ${connection.responseCode}" }
            val root = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            check(root.optBoolean("success", false)) { root.optString("message", "") }
            val data = root.optJSONObject("data") ?: error("")
            definition(base, data.optString("server_id"), data.optString("name"), data.optString("region"), data.optString("status", "available"), data.optBoolean("independent_data", true))
        } finally { connection.disconnect() }
    }

    fun serverKey(apiBaseUrl: String): String = normalizeApiBase(apiBaseUrl)

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
