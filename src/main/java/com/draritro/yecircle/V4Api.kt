/*
 * Wraps a JSON HTTP API for parent and child accounts and keeps the session tokens for whichever
 * server is currently selected. Nearly every public call funnels into request, which builds the
 * URL from the selected server's base address, attaches the bearer token, and on a 401 refreshes
 * once and retries. request unwraps the "data" object or throws V4Exception. imageData follows the
 * same auth and retry path for raw image bytes. submitImage chains several calls in a fixed order:
 * it reads the task detail, prepares the upload, sends a multipart POST to the returned upload
 * URL, then submits the result. Server choice and the token store are shared mutable state, so
 * switchServer must run before requests meant for the new server.
 */
package com.draritro.yecircle

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the selected server and a token store built for that server's base URL, so every request
 * and refresh reads and writes tokens for the server it targets.
 */
class V4Api(private val context: Context) {
    companion object {
        const val BASE_URL = ""
    }

    /**
     * The stored current server seeds selectedServer and the token store at construction;
     * switchServer writes the new choice back here.
     */
    private val serverStore = V4ServerStore(context)
    private var selectedServer = serverStore.getCurrent()
    /**
     * Reassigned by switchServer, so code that captured the previous store would keep reading the
     * old server's tokens.
     */
    private var tokens = TokenStore(context, selectedServer.apiBaseUrl)
    private val loginCredentials = LoginCredentialStore(context)

    /**
     * The update client gets the same base URL as API calls from the start; switchServer repeats
     * this assignment so the two never point at different servers.
     */
    init {
        AppUpdateClient.apiBaseUrl = selectedServer.apiBaseUrl
    }

    /**
     * A refresh token alone counts as a session, because request can exchange it for a new access
     * token on the first 401.
     */
    val hasSession: Boolean get() = !tokens.access().isNullOrBlank() || !tokens.refresh().isNullOrBlank()
    val currentServer: V4ServerDefinition get() = selectedServer
    val currentBaseUrl: String get() = selectedServer.apiBaseUrl

    var onDebug: ((DebugEvent) -> Unit)? = null

    /**
     * The definition is rebuilt through V4ServerDirectory.definition and that result, not the
     * argument, is what gets stored and selected. The token store is replaced with one built for
     * the new base URL, so tokens saved for the previous server are not sent to the new one.
     */
    fun switchServer(server: V4ServerDefinition) {
        val nextServer = V4ServerDirectory.definition(
            server.apiBaseUrl,
            server.id,
            server.name,
            server.region,
            server.status,
            server.independentData
        )
        serverStore.select(nextServer)
        selectedServer = nextServer
        tokens = TokenStore(context, nextServer.apiBaseUrl)
        AppUpdateClient.apiBaseUrl = nextServer.apiBaseUrl
    }

    suspend fun inspectServer(address: String): V4ServerDefinition = V4ServerDirectory.inspect(address)

    /**
     * Returns the response's "data" object, or throws V4Exception carrying the server's message,
     * error code and HTTP status. Transport failures such as timeouts are wrapped into V4Exception
     * as well. timeout is in seconds and applies separately to connect and to read.
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        retry: Boolean = true,
        timeout: Int = 15
    ): JSONObject = withContext(Dispatchers.IO) {
        // Exactly one slash joins base and path: a base ending in "/" plus path "health" becomes
        // the base without its slash followed by "/health", and a path already starting with "/"
        // is appended as is.
        val finalUrl = URL(selectedServer.apiBaseUrl.trimEnd('/') + if (path.startsWith('/')) path else "/$path")
        val connection = (finalUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Seconds to milliseconds; the default 15 becomes 15000 ms for each phase.
            connectTimeout = timeout * 1000
            readTimeout = timeout * 1000
            useCaches = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            // With no stored access token the request goes out without an Authorization header,
            // and a resulting 401 can still trigger the refresh below.
            tokens.access()?.let { setRequestProperty("Authorization", "Bearer $it") }
            // Output is enabled only for methods other than GET and HEAD, and the body write below
            // checks this flag, so a body passed with GET or HEAD is never sent.
            if (method != "GET" && method != "HEAD") doOutput = true
        }
        try {
            if (body != null && connection.doOutput) connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // Non-2xx responses carry their payload on errorStream; errorStream can be null, and
            // the null-safe read then yields an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.bufferedReader().readText() }.orEmpty()
            // An empty or non-JSON body becomes null here instead of throwing, so the 401 check
            // below still runs before the unrecognized-data error.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Only one refresh-and-retry is attempted: the nested call passes retry = false, and
            // the refresh endpoint itself is excluded so a 401 from refresh cannot loop. The inner
            // catch covers both a failed refresh and a failed retried request.
            if (status == 401 && retry && path != "/auth/refresh" && !tokens.refresh().isNullOrBlank()) {
                // 刷新或重试失败时清除本地令牌，继续按原始响应报错。
                try {
                    refresh()
                    return@withContext request(path, method, body, retry = false, timeout = timeout)
                } catch (error: Exception) {
                    tokens.clear()
                }
            }
            // Reached for a non-JSON body on any status, including 2xx and a 401 whose refresh
            // failed.
            if (json == null) throw V4Exception("V4 服务返回了无法识别的数据", null, status)
            // A missing "success" falls back to the HTTP status, so a 2xx body without that key
            // counts as success, while "success": false fails even on 200.
            val success = json.optBoolean("success", status in 200..299)
            if (status !in 200..299 || !success) {
                // The error code comes from top-level "error_code" when it is non-blank, otherwise
                // from "error"."code"; blank values from either place are treated as absent.
                val nestedError = json.obj("error")
                throw V4Exception(
                    message = json.string("message", "") ?: "V4 服务返回了无法识别的数据",
                    errorCode = json.string("error_code")?.takeIf { it.isNotBlank() }
                        ?: nestedError?.string("code")?.takeIf { it.isNotBlank() },
                    status = status
                )
            }
            json.obj("data")
        } catch (error: V4Exception) {
            throw error
        } catch (error: Exception) {
            throw V4Exception(error.localizedMessage ?: "")
        } finally {
            // Runs on every path, including the early return from the retried call, so each
            // attempt releases its own connection.
            connection.disconnect()
        }
    }

    // 读取原始图片字节；非 2xx 时按 JSON 错误体解析。
    suspend fun imageData(path: String, retry: Boolean = true, timeout: Int = 30): ByteArray = withContext(Dispatchers.IO) {
        // Same URL joining, timeout conversion and bearer header as request, but no body is ever
        // sent and the default timeout is 30 seconds.
        val finalUrl = URL(selectedServer.apiBaseUrl.trimEnd('/') + if (path.startsWith('/')) path else "/$path")
        val connection = (finalUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeout * 1000
            readTimeout = timeout * 1000
            useCaches = false
            doInput = true
            setRequestProperty("Accept", "image/*")
            setRequestProperty("Cache-Control", "no-cache")
            tokens.access()?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The whole body is read into memory on both success and error, because an error body
            // is later decoded as JSON from these same bytes.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // Unlike request, a failed refresh or retry here clears the tokens and then rethrows
            // that failure, rather than falling through to report the original 401.
            if (status == 401 && retry && path != "/auth/refresh" && !tokens.refresh().isNullOrBlank()) {
                try {
                    refresh()
                    return@withContext imageData(path, retry = false, timeout = timeout)
                } catch (error: Exception) {
                    tokens.clear()
                    throw error
                }
            }
            // Any non-2xx body is decoded as UTF-8 JSON when possible; a non-JSON body still
            // produces V4Exception with the fallback message and the HTTP status.
            if (status !in 200..299) {
                val text = bytes.toString(Charsets.UTF_8)
                val json = runCatching { JSONObject(text) }.getOrNull()
                val nestedError = json?.obj("error")
                throw V4Exception(
                    message = json?.string("message", "图片暂时无法查看") ?: "图片暂时无法查看",
                    errorCode = json?.string("error_code")?.takeIf { it.isNotBlank() }
                        ?: nestedError?.string("code")?.takeIf { it.isNotBlank() },
                    status = status
                )
            }
            // A 2xx response with zero bytes is turned into an error with its own code, so callers
            // never receive an empty image.
            if (bytes.isEmpty()) throw V4Exception("图片内容为空", "V4-TASK-IMAGE-EMPTY", status)
            bytes
        } catch (error: V4Exception) {
            throw error
        } catch (error: Exception) {
            throw V4Exception(error.localizedMessage ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private fun emit(path: String, method: String, status: Int?, requestBody: String?, response: String?, error: String?) {
    }

    private fun redact(text: String): String {
        val names = listOf("password", "access_token", "refresh_token", "token", "api_key", "secret", "sms_code", "binding_code", "image_base64")
        var result = text
        for (name in names) {
            result = result.replace(Regex("(\\\"$name", RegexOption.IGNORE_CASE), "")
        }
        return if (result.length > 6000) result.take(6000) + "" else result
    }

    /**
     * retry = false keeps a 401 from bad credentials from triggering a token refresh. Tokens are
     * stored only after the request succeeds, since request throws on any failure.
     */
    suspend fun login(account: String, password: String): JSONObject {
        val data = request("/auth/account/login", "POST", JSONObject().put("login_name", account).put("password", password), retry = false)
        saveTokens(data)
        return data
    }
    /**
     * Every unauthenticated auth call passes retry = false, so a 401 from these endpoints is
     * reported directly instead of refreshing first.
     */
    suspend fun requestPasswordReset(email: String): JSONObject = request("/auth/password/forgot", "POST", JSONObject().put("email", email), retry = false)
    suspend fun resetPassword(email: String, code: String, newPassword: String): JSONObject = request(
        "/auth/password/reset",
        "POST",
        JSONObject().put("email", email).put("code", code).put("new_password", newPassword),
        retry = false
    )
    suspend fun sendSms(mobile: String, purpose: String): JSONObject = request("/auth/sms/send", "POST", JSONObject().put("mobile", mobile).put("purpose", purpose), retry = false)
    suspend fun smsLogin(mobile: String, code: String): JSONObject {
        val data = request("/auth/sms/login", "POST", JSONObject().put("mobile", mobile).put("sms_code", code), retry = false)
        saveTokens(data)
        return data
    }
    suspend fun register(account: String, password: String, role: String, nickname: String, timezone: String): JSONObject {
        val data = request("/auth/account/register", "POST", JSONObject().put("login_name", account).put("password", password).put("role", role).put("nickname", nickname).put("timezone", timezone), retry = false)
        saveTokens(data)
        return data
    }
    suspend fun registerSms(mobile: String, smsCode: String, password: String, role: String, nickname: String, timezone: String): JSONObject {
        val data = request(
            "/auth/sms/register",
            "POST",
            JSONObject().put("mobile", mobile).put("sms_code", smsCode).put("password", password).put("role", role).put("nickname", nickname).put("timezone", timezone),
            retry = false
        )
        saveTokens(data)
        return data
    }
    /**
     * Without a stored refresh token this throws at once, before any network call.
     */
    suspend fun refresh() {
        val refreshToken = tokens.refresh() ?: throw V4Exception("", "V4-AUTH-40102")
        // The refresh response goes through saveTokens, so a response without a non-blank access
        // token leaves the stored tokens unchanged.
        saveTokens(request("/auth/refresh", "POST", JSONObject().put("refresh_token", refreshToken), retry = false))
    }
    /**
     * The server call's failure is swallowed, so the local tokens are cleared even when offline or
     * already logged out.
     */
    suspend fun logout() {
        runCatching { request("/auth/logout", "POST", retry = false) }
        tokens.clear()
    }

    fun clearSession() {
        tokens.clear()
    }

    /**
     * Saved login details live in a separate store from the session tokens and are not built per
     * server, so clearSession and logout leave them untouched.
     */
    fun storedLoginCredentials(): V4StoredLoginCredentials = loginCredentials.load()

    fun rememberPasswordLogin(account: String, password: String) {
        loginCredentials.savePasswordLogin(account, password)
    }

    fun rememberSmsLogin(mobile: String) {
        loginCredentials.savePhoneLogin(mobile)
    }

    fun rememberLoginDraft(passwordAccount: String? = null, password: String? = null, phone: String? = null, lastMethod: String? = null) {
        loginCredentials.saveDraft(passwordAccount, password, phone, lastMethod)
    }

    fun clearSavedLoginCredentials() {
        loginCredentials.clear()
    }

    /**
     * A response without a non-blank access token is ignored entirely; a blank refresh token is
     * saved as null rather than as an empty string.
     */
    private fun saveTokens(data: JSONObject) {
        val tokenBundle = data.obj("tokens")
        val access = tokenBundle.string("access_token")
        if (access.isNullOrBlank()) return
        tokens.save(access, tokenBundle.string("refresh_token")?.takeIf { it.isNotBlank() })
    }

    suspend fun parentHome(): JSONObject = request("/parent/home")
    suspend fun pushPreferences(): JSONObject = request("/push/preferences")
    suspend fun updatePushPreferences(preferences: JSONObject): JSONObject =
        request("/push/preferences", "PUT", JSONObject().put("preferences", preferences))
    /**
     * The limit is clamped before it goes into the query: 0 becomes 1, and 500 becomes 200.
     */
    suspend fun pushMessages(limit: Int = 200): JSONObject =
        request("/push/messages?limit=${limit.coerceIn(1, 200)}")
    suspend fun markPushMessagesRead(): JSONObject = request("/push/messages/read", "POST")
    suspend fun suggestions(): JSONObject = request("/suggestions")
    suspend fun suggestion(id: Int): JSONObject = request("/suggestions/$id")
    suspend fun createSuggestion(category: String, title: String, content: String): JSONObject = request(
        "/suggestions",
        "POST",
        JSONObject().put("category", category).put("title", title).put("content", content)
    )
    suspend fun registerPushDevice(platform: String, deviceToken: String, bundleID: String, environment: String): JSONObject =
        request("/push/devices", "POST", JSONObject().put("platform", platform).put("device_token", deviceToken).put("bundle_id", bundleID).put("environment", environment))
    /**
     * A null device token is simply omitted from the body, not sent as null.
     */
    suspend fun unregisterPushDevice(platform: String, deviceToken: String? = null): JSONObject =
        request("/push/devices", "DELETE", JSONObject().put("platform", platform).also { if (deviceToken != null) it.put("device_token", deviceToken) })
    suspend fun guidance(audience: GuidanceAudience): JSONObject = request("/guidance?audience=${audience.apiValue}")
    /**
     * Health, about and startup-ad calls skip the refresh retry and use shorter timeouts of 10, 8
     * and 8 seconds.
     */
    suspend fun healthCheck(): JSONObject = request("/health", retry = false, timeout = 10)
    suspend fun about(): JSONObject = request("/about", retry = false, timeout = 8)
    /**
     * The platform is form-encoded with UTF-8 before being placed in the query string.
     */
    suspend fun startupAd(platform: String): JSONObject = request(
        "/startup-ad?platform=${java.net.URLEncoder.encode(platform, "UTF-8")}",
        retry = false,
        timeout = 8
    )
    /**
     * The ids are sent as a JSON array in the same order as the list.
     */
    suspend fun reorderChildren(childIds: List<Int>): JSONObject = request(
        "/parent/children/reorder",
        "PUT",
        JSONObject().put("child_ids", JSONArray(childIds))
    )
    suspend fun updateParentChildSettings(childId: Int, effectiveStartDate: String): JSONObject = request(
        "/parent/children/$childId/settings",
        "PUT",
        JSONObject().put("effective_start_date", effectiveStartDate)
    )
    suspend fun bindChild(name: String, code: String): JSONObject = request("/parent/children/bind", "POST", JSONObject().put("nickname", name).put("binding_code", code))
    suspend fun unbindChild(id: Int): JSONObject = request("/parent/children/$id/binding", "DELETE")
    suspend fun parentSleepPeriod(childId: Int): JSONObject = request("/parent/children/$childId/sleep-period")
    suspend fun updateParentSleepPeriod(childId: Int, startTime: String, endTime: String): JSONObject = request(
        "/parent/children/$childId/sleep-period",
        "PUT",
        JSONObject().put("start_time", startTime).put("end_time", endTime)
    )
    suspend fun parentDeviceUsageRule(childId: Int): JSONObject = request("/parent/children/$childId/device-usage-rule")
    /**
     * app_selection_mode is always sent as "exclude", so excludedApps is always interpreted as a
     * list of exclusions.
     */
    suspend fun updateParentDeviceUsageRule(
        childId: Int,
        enabled: Boolean,
        dailyLimitMinutes: Int,
        deductionPoints: Int,
        excludedApps: JSONArray
    ): JSONObject = request(
        "/parent/children/$childId/device-usage-rule",
        "PUT",
        JSONObject()
            .put("enabled", enabled)
            .put("daily_limit_minutes", dailyLimitMinutes)
            .put("deduction_points", deductionPoints)
            .put("app_selection_mode", "exclude")
            .put("excluded_apps", excludedApps)
    )
    /**
     * Only non-null arguments are added, so calling with both null sends an empty object.
     */
    suspend fun updateParent(nickname: String? = null, timezone: String? = null): JSONObject = request(
        "/parent/profile",
        "PUT",
        JSONObject().also { body ->
            if (nickname != null) body.put("nickname", nickname)
            if (timezone != null) body.put("timezone", timezone)
        }
    )
    suspend fun sendEmailVerification(email: String): JSONObject =
        request("/account/email/send-verification", "POST", JSONObject().put("email", email))
    suspend fun verifyEmail(email: String, code: String): JSONObject =
        request("/account/email/verify", "POST", JSONObject().put("email", email).put("code", code))
    suspend fun changePassword(currentPassword: String, newPassword: String): JSONObject = request(
        "/account/password/change",
        "POST",
        JSONObject().put("current_password", currentPassword).put("new_password", newPassword)
    )
    suspend fun deleteAccount(password: String): JSONObject =
        request("/account/delete", "POST", JSONObject().put("password", password))
    suspend fun workspace(childId: Int, tab: String): JSONObject = request("/parent/children/$childId/workspace?tab=$tab")
    suspend fun parentCareerTaskRecords(childId: Int, templateId: Int, date: String): JSONObject =
        request("/parent/children/$childId/career/tasks/$templateId/records?date=$date")
    suspend fun parentWishes(): JSONObject = request("/parent/wishes")
    suspend fun createParentWish(
        title: String,
        description: String,
        points: String,
        frequencyUnit: String,
        frequencyCount: Int
    ): JSONObject = request(
        "/parent/wishes",
        "POST",
        JSONObject()
            .put("title", title)
            .put("description", description)
            .put("target_points", points)
            .put("frequency_unit", frequencyUnit)
            .put("frequency_count", frequencyCount)
    )
    suspend fun updateParentWish(
        id: Int,
        title: String,
        description: String,
        points: String,
        frequencyUnit: String,
        frequencyCount: Int,
        status: String = "active"
    ): JSONObject = request(
        "/parent/wishes/$id",
        "PUT",
        JSONObject()
            .put("title", title)
            .put("description", description)
            .put("target_points", points)
            .put("frequency_unit", frequencyUnit)
            .put("frequency_count", frequencyCount)
            .put("status", status)
    )
    suspend fun archiveParentWish(id: Int): JSONObject = request("/parent/wishes/$id", "DELETE")
    suspend fun childWishOptions(childId: Int): JSONObject = request("/parent/children/$childId/wishes")
    suspend fun saveChildWishOptions(childId: Int, wishIds: List<Int>): JSONObject = request(
        "/parent/children/$childId/wishes",
        "PUT",
        JSONObject().put("wish_ids", JSONArray(wishIds))
    )
    suspend fun parentWishRedemptions(childId: Int): JSONObject = request("/parent/children/$childId/wish-redemptions")
    suspend fun taskTemplates(): JSONObject = request("/task-templates")
    suspend fun createTaskPlan(childId: Int, body: JSONObject): JSONObject = request("/parent/children/$childId/task-plans", "POST", body)
    suspend fun updateTaskPlan(childId: Int, planId: Int, body: JSONObject): JSONObject = request("/parent/children/$childId/task-plans/$planId", "PUT", body)
    suspend fun deleteTaskPlan(childId: Int, planId: Int): JSONObject = request("/parent/children/$childId/task-plans/$planId", "DELETE")

    suspend fun childProfile(): JSONObject = request("/child/profile")
    suspend fun setupChild(name: String, timezone: String): JSONObject = request("/child/profile", "PUT", JSONObject().put("nickname", name).put("timezone", timezone))
    /**
     * A date that is null, or blank after trimming, drops the date parameter: date " " yields just
     * "/child/tasks?filter=" followed by the filter.
     */
    suspend fun childTasks(filter: String, date: String? = null): JSONObject {
        val dateQuery = date?.trim()?.takeIf { it.isNotBlank() }
        val path = buildString {
            append("/child/tasks?filter=").append(filter)
            if (dateQuery != null) append("&date=").append(dateQuery)
        }
        return request(path)
    }
    suspend fun childData(): JSONObject = request("/child/data")
    suspend fun childScreenTimeSyncSettings(): JSONObject = request("/child/screen-time-sync-settings")
    suspend fun settleDeviceUsageAfterSync(): JSONObject = request(
        "/child/device-usage-settle",
        method = "POST",
        timeout = 20
    )
    suspend fun childWishes(): JSONObject = request("/child/wishes")
    suspend fun childWishRedemptions(): JSONObject = request("/child/wish-redemptions")
    /**
     * The caller supplies the idempotency key, so repeating a redemption with the same key lets
     * the server recognise the duplicate.
     */
    suspend fun redeemWish(wishId: Int, idempotencyKey: String): JSONObject =
        request("/child/wishes/$wishId/redeem", "POST", JSONObject().put("idempotency_key", idempotencyKey))
    suspend fun childSettings(): JSONObject = request("/child/settings")
    suspend fun updateChildSettings(items: JSONObject): JSONObject = request("/child/settings", "PUT", JSONObject().put("items", items))
    suspend fun childTaskDetail(instanceId: Int): JSONObject = request("/child/tasks/$instanceId")
    suspend fun aiQuota(): JSONObject = request("/me/ai-quota")
    suspend fun vipProducts(): JSONObject = request("/vip/products")
    suspend fun vipStatus(): JSONObject = request("/vip/status")
    suspend fun createDomesticVipOrder(productKey: String, channel: String): JSONObject = request(
        "/parent/vip/domestic/orders",
        "POST",
        JSONObject().put("mode", "parent").put("product_key", productKey).put("channel", channel),
        timeout = 35
    )
    /**
     * The order number is URL-encoded because it becomes a path segment.
     */
    suspend fun domesticVipOrderStatus(orderNo: String): JSONObject = request(
        "/parent/vip/domestic/orders/${java.net.URLEncoder.encode(orderNo, "UTF-8")}",
        timeout = 20
    )
    suspend fun startTask(instanceId: Int): JSONObject = request("/child/tasks/$instanceId/start", "POST")
    /**
     * daily_total_authoritative is always true, so the daily totals are sent as authoritative
     * alongside the individual records.
     */
    suspend fun syncSmartJumpRope(
        instanceId: Int,
        records: JSONArray,
        idempotencyKey: String,
        dailyTotalCount: Int,
        dailyTotalDurationSeconds: Int,
        readingKey: String,
        readingAt: String
    ): JSONObject = request(
        "/child/tasks/$instanceId/smart-jump-rope-sync",
        "POST",
        JSONObject()
            .put("idempotency_key", idempotencyKey)
            .put("reading_key", readingKey)
            .put("reading_at", readingAt)
            .put("daily_total_count", dailyTotalCount)
            .put("daily_total_duration_seconds", dailyTotalDurationSeconds)
            .put("daily_total_authoritative", true)
            .put("records", records),
        timeout = 45
    )
    suspend fun submitReadingBatch(instanceId: Int, body: JSONObject): JSONObject =
        request("/child/tasks/$instanceId/reading-submit", "POST", body, timeout = 240)
    suspend fun transcribeReadingSegment(instanceId: Int, body: JSONObject): JSONObject =
        request("/child/tasks/$instanceId/reading-segments", "POST", body, timeout = 240)
    suspend fun finishReading(instanceId: Int, body: JSONObject): JSONObject =
        request("/child/tasks/$instanceId/reading-finish", "POST", body, timeout = 240)
    suspend fun abortReading(instanceId: Int): JSONObject =
        request("/child/tasks/$instanceId/reading-abort", "POST", timeout = 30)
    /**
     * A fresh random key is generated on every call, so two calls never share an idempotency key,
     * even for the same question.
     */
    suspend fun answerReading(instanceId: Int, questionId: Int, selectedIndex: Int): JSONObject = request(
        "/child/tasks/$instanceId/reading-answer",
        "POST",
        JSONObject()
            .put("question_id", questionId)
            .put("selected_index", selectedIndex)
            .put("idempotency_key", "android-reading-answer-${UUID.randomUUID()}"),
        timeout = 30
    )
    suspend fun testPianoConnection(childId: Int, body: JSONObject): JSONObject =
        request("/parent/children/$childId/piano/test-connection", "POST", body, timeout = 45)
    suspend fun syncPiano(instanceId: Int): JSONObject =
        request("/child/tasks/$instanceId/piano-sync", "POST", JSONObject().put("idempotency_key", "android-piano-$instanceId-${UUID.randomUUID()}"), timeout = 45)
    /**
     * Processing stops before any network call if the kind is unsupported. It then checks the task
     * detail for an earlier upload of the same image, and only if none is found does it prepare,
     * upload the bytes, and submit the result to the endpoint named by kind.
     */
    suspend fun submitImage(instanceId: Int, kind: String, bytes: ByteArray, mimeType: String, width: Int, height: Int, sha256: String, idempotencyKey: String): JSONObject {
        // Maps kind to the type name sent in the prepare body; an unknown kind throws before any
        // request is made.
        val typeRaw = when (kind) {
            "arm-uploads" -> "builtin_arm_exerciser"
            "room-uploads" -> "builtin_room_tidy"
            "toothbrush-uploads" -> "builtin_toothbrushing"
            "jump-uploads" -> "builtin_jump_rope"
            "handwriting-uploads" -> "builtin_handwriting_neatness"
            else -> throw V4Exception("不支持的图片任务类型", "V4-TASK-40004")
        }
        val prepareBody = JSONObject()
            .put("kind", typeRaw)
            .put("mime_type", mimeType)
            .put("size_bytes", bytes.size)
            .put("width", width).put("height", height)
            .put("sha256", sha256)
            .put("idempotency_key", idempotencyKey)
        // Maps the same kinds to the detail section that holds previous uploads; it accepts
        // exactly the same five kinds as the mapping above.
        val detailKey = when (kind) {
            "arm-uploads" -> "arm_exerciser"
            "room-uploads" -> "room"
            "toothbrush-uploads" -> "toothbrushing"
            "jump-uploads" -> "jump_rope"
            "handwriting-uploads" -> "handwriting_neatness"
            else -> throw V4Exception("不支持的图片任务类型", "V4-TASK-40004")
        }
        val detail = childTaskDetail(instanceId)
        val section = detail.obj(detailKey)
        val uploads = section.array("uploads").objects()
        // Scans from the end of the uploads list for a matching SHA-256 whose error code does not
        // start with "V4-AI-QUOTA-". An upload that failed only on quota is therefore not reused
        // and is sent again.
        val existing = uploads
            .asReversed()
            .firstOrNull {
                it.string("file_sha256") == sha256 &&
                    it.string("error_code")?.startsWith("V4-AI-QUOTA-") != true
            }
        // On a match, the earlier upload is stored under "upload" in the detail section, and that
        // section is returned in place of a submit response, so nothing new is uploaded.
        if (existing != null) return section.put("upload", existing)
        val prepared = request("/child/tasks/$instanceId/image-upload/prepare", "POST", prepareBody, timeout = 30)
        val uploadURL = prepared.string("upload_url")
        val uploadToken = prepared.string("upload_token")
        val storageKey = prepared.string("key")
        // "image/png" gives "evidence.png"; a MIME type without a slash falls back to
        // "evidence.jpg".
        val fileName = "evidence." + mimeType.substringAfter('/', "jpg")
        // Prepare must come first, because it supplies the URL, token and key used here; a missing
        // value makes this upload fail before the final submit is attempted.
        uploadToQiniu(uploadURL, uploadToken, storageKey, bytes, mimeType, fileName)
        // The final body repeats the prepare metadata and idempotency key, and adds the upload_id
        // returned by prepare.
        val finalBody = JSONObject().put("upload_id", prepared.int("upload_id")).put("mime_type", mimeType).put("size_bytes", bytes.size).put("width", width).put("height", height).put("sha256", sha256).put("idempotency_key", idempotencyKey)
        // kind doubles as the last path segment, for example "/child/tasks/5/room-uploads" for
        // instance 5, with a 190-second timeout.
        return request("/child/tasks/$instanceId/$kind", "POST", finalBody, timeout = 190)
    }

    /**
     * Posts the image as multipart form data with fields token, key and file, with no bearer
     * header. Success requires a 2xx status and a JSON body containing "hash"; any other result
     * becomes V4Exception with code V4-QINIU-UPLOAD-FAILED.
     */
    private suspend fun uploadToQiniu(uploadURL: String?, uploadToken: String?, key: String?, bytes: ByteArray, mimeType: String, fileName: String) = withContext(Dispatchers.IO) {
        val finalURL = URL(
            requireNotNull(uploadURL) {
                "七牛上传服务返回了无法识别的数据"
            }
        )
        // One random id serves as both the X-ReqId header and the tail of the multipart boundary,
        // so every upload uses a different boundary.
        val requestId = UUID.randomUUID().toString()
        val boundary = "----FormBoundary$requestId"
        val connection = (finalURL.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 180_000
            useCaches = false
            doInput = true
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("X-ReqId", requestId)
        }
        try {
            // The whole multipart body, image included, is assembled in memory before the
            // connection's output stream is opened.
            val payload = ByteArrayOutputStream().apply {
                writeMultipartField(boundary, "token", requireNotNull(uploadToken) { "七牛上传服务返回了无法识别的数据" })
                writeMultipartField(boundary, "key", requireNotNull(key) { "七牛上传服务返回了无法识别的数据" })
                // The file part comes last: after the image bytes, a CRLF and the closing boundary
                // with its trailing "--" end the form.
                write("--$boundary\r\n".toByteArray())
                write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray())
                write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                write(bytes)
                write("\r\n--$boundary--\r\n".toByteArray())
            }
            connection.outputStream.use { output ->
                output.write(payload.toByteArray())
                output.flush()
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // A 2xx response without "hash", or with a non-JSON body, is still treated as a failed
            // upload.
            if (status !in 200..299 || json?.has("hash") != true) {
                throw V4Exception(json?.string("error") ?: json?.string("message") ?: "证据图片上传失败", "V4-QINIU-UPLOAD-FAILED", status)
            }
        } catch (error: V4Exception) {
            throw error
        } catch (error: Exception) {
            // Other failures, including a null token or key rejected by requireNotNull, are
            // rewrapped with the upload failure code but no status.
            throw V4Exception(error.localizedMessage ?: "证据图片上传失败", "V4-QINIU-UPLOAD-FAILED")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes one text field as boundary line, disposition header, blank line, value, then CRLF;
     * the next part's boundary line follows directly.
     */
    private fun ByteArrayOutputStream.writeMultipartField(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray())
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        write(value.toByteArray())
        write("\r\n".toByteArray())
    }
    /**
     * The idempotency key is built from session and question, so resubmitting the same question in
     * the same session reuses the same key.
     */
    suspend fun submitMathAnswer(instanceId: Int, questionId: Int, option: Int, sessionId: Int): JSONObject = request(
        "/child/tasks/$instanceId/math-answer",
        "POST",
        JSONObject()
            .put("question_id", questionId)
            .put("selected_option", option)
            .put("idempotency_key", "android-math-$sessionId-$questionId"),
        timeout = 30
    )
    suspend fun submitElementMatch(instanceId: Int, englishIndex: Int, chineseIndex: Int, symbolIndex: Int, idempotencyKey: String): JSONObject = request(
        "/child/tasks/$instanceId/element-match-answer",
        "POST",
        JSONObject().put("english_index", englishIndex).put("chinese_index", chineseIndex).put("symbol_index", symbolIndex).put("idempotency_key", idempotencyKey),
        timeout = 30
    )
    /**
     * Each selection becomes one object in the "matches" array, in list order, and the whole batch
     * shares one idempotency key.
     */
    internal suspend fun submitElementMatchBatch(instanceId: Int, matches: List<ElementMatchSelection>, idempotencyKey: String): JSONObject = request(
        "/child/tasks/$instanceId/element-match-submit",
        "POST",
        JSONObject().put("matches", JSONArray().apply {
            matches.forEach { match ->
                put(
                    JSONObject()
                        .put("english_index", match.englishIndex)
                        .put("chinese_index", match.chineseIndex)
                        .put("symbol_index", match.symbolIndex)
                )
            }
        }).put("idempotency_key", idempotencyKey),
        timeout = 30
    )
    suspend fun submitNewElement(instanceId: Int, questionId: Int, elementIndices: List<Int>, compoundIndex: Int, idempotencyKey: String): JSONObject = request(
        "/child/tasks/$instanceId/new-element-answer",
        "POST",
        JSONObject()
            .put("question_id", questionId)
            .put("element_indices", JSONArray().apply { elementIndices.forEach { put(it) } })
            .put("compound_index", compoundIndex)
            .put("idempotency_key", idempotencyKey),
        timeout = 30
    )
    /**
     * Sends an empty JSON object rather than no body.
     */
    suspend fun nextNewElement(instanceId: Int): JSONObject =
        request("/child/tasks/$instanceId/new-element-next", "POST", JSONObject(), timeout = 30)
    suspend fun submitMathWordProblemBatch(
        instanceId: Int,
        sessionId: Int,
        answers: JSONArray,
        interruptionCount: Int,
        idempotencyKey: String
    ): JSONObject = request(
        "/child/tasks/$instanceId/math-word-problem-submit",
        "POST",
        JSONObject()
            .put("session_id", sessionId)
            .put("answers", answers)
            .put("interruption_count", interruptionCount)
            .put("idempotency_key", idempotencyKey),
        timeout = 240
    )
    /**
     * reason is always "suspected_cheating"; only the session and the interruption count vary.
     */
    suspend fun invalidateMathWordProblem(instanceId: Int, sessionId: Int, interruptionCount: Int): JSONObject = request(
        "/child/tasks/$instanceId/math-word-problem-invalidate",
        "POST",
        JSONObject()
            .put("session_id", sessionId)
            .put("interruption_count", interruptionCount)
            .put("reason", "suspected_cheating"),
        timeout = 30
    )
    suspend fun advancePoetryStudy(instanceId: Int): JSONObject =
        request("/child/tasks/$instanceId/poetry-study-next", "POST", JSONObject().put("idempotency_key", "android-poetry-study-${UUID.randomUUID()}"), timeout = 30)
    suspend fun answerPoetry(instanceId: Int, body: JSONObject): JSONObject =
        request("/child/tasks/$instanceId/poetry-answer", "POST", body, timeout = 210)
    suspend fun parentFinancial(childId: Int): JSONObject = request("/parent/children/$childId/financial")
    suspend fun childFinancial(): JSONObject = request("/child/financial")
    /**
     * A non-null childId targets the parent route, so childId 7 with direction "in" gives
     * "/parent/children/7/savings/in"; null targets the child's own route. Each call gets a new
     * random idempotency key.
     */
    suspend fun transferSavings(childId: Int?, direction: String, amount: String): JSONObject =
        request((childId?.let { "/parent/children/$it/savings/$direction" } ?: "/child/savings/$direction"), "POST", JSONObject().put("amount", amount).put("idempotency_key", "android-savings-${UUID.randomUUID()}"))
    suspend fun adjustParentPoints(childId: Int, delta: Int): JSONObject =
        request("/parent/children/$childId/points-adjustments", "POST", JSONObject().put("delta", delta))
    suspend fun parentFinancialSettings(childId: Int): JSONObject =
        request("/parent/children/$childId/financial-settings")
    suspend fun updateParentFinancialSettings(
        childId: Int,
        savingsDailyRate: String,
        creditLimitRatio: String,
        loanInterestMultiplier: String
    ): JSONObject = request(
        "/parent/children/$childId/financial-settings",
        "PUT",
        JSONObject()
            .put("savings_daily_rate", savingsDailyRate)
            .put("credit_limit_ratio", creditLimitRatio)
            .put("loan_interest_multiplier", loanInterestMultiplier)
    )
    /**
     * The amount is sent as a string, and each call gets a fresh random idempotency key, so the
     * server cannot match two calls as duplicates.
     */
    suspend fun requestLoan(amount: String, installmentCount: Int): JSONObject =
        request("/child/loans", "POST", JSONObject().put("amount", amount).put("installment_count", installmentCount).put("idempotency_key", "android-loan-${UUID.randomUUID()}"))
    suspend fun uploadUsage(body: JSONObject): JSONObject =
        request("/child/device-usage-reports", "POST", body, timeout = 45)
    suspend fun trackPresence(body: JSONObject): JSONObject =
        request("/child/presence", "POST", body, timeout = 12)
}
