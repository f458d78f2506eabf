/*
 * Extends AppViewModel with the startup splash and its cached ad, saved login drafts, smart jump
 * rope counting with an offline upload queue, network and service-health monitoring, and the role
 * preference with the screen time service. Startup ad config goes from api.startupAd through
 * refreshStartupAdCache into a temp-file-then-move image write plus preference metadata, which
 * readStartupAdCache checks on the next launch. Jump rope readings are merged into a JSON entry
 * per child, task and day in smartJumpRopeQueuePrefs. applyLocalSmartJumpRopeReading pushes them
 * into taskDetail's progress, and queued batches are uploaded by flushPendingSmartJumpRopeRecords.
 * Network callbacks drive checkServiceHealth, which on success restores the session once and, for
 * a child, requests a queue flush.
 */
package com.draritro.yecircle

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.viewModelScope
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The splash stays up at least this long once the ad is ready, even when no session needs
 * resolving.
 */
private const val StartupAdMinDisplayMs = 3_000
/**
 * This caps how long the splash waits for a stored session to resolve, measured from the same
 * start as the minimum.
 */
private const val StartupAdMaxDisplayMs = 10_000

/**
 * Any lastMethod other than "password" falls back to phone login, so an unknown stored value still
 * selects a valid method.
 */
internal fun AppViewModel.restoreSavedLoginForm() {
    val saved = api.storedLoginCredentials()
    loginAccount.value = saved.passwordAccount
    loginPassword.value = saved.password
    loginMobile.value = saved.phone
    loginMethod.value = if (saved.lastMethod == "password") "password" else "phone"
}

/**
 * Debounces draft saves: each call cancels the pending save and schedules a new one 120 ms later,
 * so rapid edits write only the last state.
 */
internal fun AppViewModel.rememberLoginDraft() {
    loginDraftSaveJob?.cancel()
    // Field values are captured before the delay, so the saved draft matches the form at the
    // moment of this call.
    val account = loginAccount.value
    val password = loginPassword.value
    val mobile = loginMobile.value
    val method = loginMethod.value
    loginDraftSaveJob = viewModelScope.launch {
        delay(120)
        withContext(Dispatchers.IO) {
            rememberLoginDraftRequest(
                account = account,
                password = password,
                mobile = mobile,
                method = method,
            )
        }
    }
}

internal fun AppViewModel.clearSavedLoginCredentials() {
    // Cancelling the pending draft save first keeps a delayed rememberLoginDraft write from
    // putting back the credentials just cleared.
    loginDraftSaveJob?.cancel()
    loginDraftSaveJob = null
    api.clearSavedLoginCredentials()
    loginAccount.value = ""
    loginPassword.value = ""
    loginMobile.value = ""
    loginMethod.value = "phone"
    showNotice("已清除本机保存的登录信息")
}

/**
 * Runs at most once per view model, guarded by startupSplashStarted. The session flag is read
 * before any suspension, so the decision to wait reflects the state at launch.
 */
internal fun AppViewModel.startStartupSplash() {
    if (startupSplashStarted) return
    startupSplashStarted = true
    val hasStoredSession = api.hasSession
    viewModelScope.launch {
        // A valid cached ad is shown at once; readStartupAdCache returns null for disabled,
        // missing or undecodable caches.
        val cached = withContext(Dispatchers.IO) { readStartupAdCache() }
        if (cached != null) {
            val bitmap = BitmapFactory.decodeByteArray(
                cached.imageData,
                0,
                cached.imageData.size,
            )
            startupAdImage.value = bitmap?.asImageBitmap()
            startupAdTitle.value = cached.metadata.title
        }
        // The refresh always runs as its own job. With a cache it continues in the background;
        // without one the splash waits for it, so a first-time download can still be shown.
        val refresh = viewModelScope.launch { refreshStartupAdCache(cached) }
        if (cached == null) refresh.join()
        // Timing starts after any join, so the minimum counts from when the ad could first appear.
        // Example: a 2 s download plus the 3 s minimum keeps the splash up about 5 s for a
        // signed-out user.
        val startedAt = System.currentTimeMillis()
        delay(StartupAdMinDisplayMs.toLong())
        // Without a stored session there is nothing to resolve, so the splash closes right after
        // the minimum.
        if (!hasStoredSession) {
            startupSplashVisible.value = false
            return@launch
        }
        // Polls startupSessionResolved every 250 ms. Since 3 s have already passed, this adds at
        // most about 7 s, for a cap near 10 s from startedAt.
        while (
            !startupSessionResolved &&
            System.currentTimeMillis() - startedAt < StartupAdMaxDisplayMs
        ) {
            delay(250)
        }
        startupSplashVisible.value = false
    }
}

/**
 * Missing preference values read as blank or false, which fails the checks below and yields no
 * cache.
 */
internal fun AppViewModel.readStartupAdCache(): StartupAdCacheSnapshot? {
    val metadata = StartupAdCacheMetadata(
        revision = prefs.getString(startupAdRevisionKey, "").orEmpty(),
        enabled = prefs.getBoolean(startupAdEnabledKey, false),
        title = prefs.getString(startupAdTitleKey, "").orEmpty(),
        imageUrl = prefs.getString(startupAdImageUrlKey, "").orEmpty(),
    )
    if (!metadata.enabled || metadata.revision.isBlank() || !startupAdImageFile.isFile) return null
    val imageData = runCatching { startupAdImageFile.readBytes() }.getOrNull() ?: return null
    if (imageData.isEmpty()) return null
    // The image is fully decoded here so that a truncated or corrupt file counts as no cache
    // instead of being shown.
    val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
    return if (bitmap == null) null else StartupAdCacheSnapshot(metadata, imageData)
}

/**
 * The image is written first and the metadata second. If any image step fails, the function
 * returns before touching metadata, so the stored revision and image stay paired. A null imageData
 * updates only the metadata, which refreshStartupAdCache does when the image URL is unchanged.
 */
internal fun AppViewModel.writeStartupAdCache(
    metadata: StartupAdCacheMetadata,
    imageData: ByteArray?,
) {
    if (imageData != null) {
        try {
            // The image is written to a temp file and then moved over the real one, so
            // readStartupAdImage's file never holds a partly written image.
            FileOutputStream(startupAdImageTempFile).use { it.write(imageData) }
            try {
                Files.move(
                    startupAdImageTempFile.toPath(),
                    startupAdImageFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move when the file system rejects ATOMIC_MOVE.
                Files.move(
                    startupAdImageTempFile.toPath(),
                    startupAdImageFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } catch (_: Exception) {
            // Leftover temp data is removed so the next write starts fresh.
            startupAdImageTempFile.delete()
            return
        }
    }
    try {
        // All four keys go into one edit, so they are applied together.
        prefs.edit()
            .putString(startupAdRevisionKey, metadata.revision)
            .putBoolean(startupAdEnabledKey, metadata.enabled)
            .putString(startupAdTitleKey, metadata.title)
            .putString(startupAdImageUrlKey, metadata.imageUrl)
            .apply()
    } catch (_: Exception) {
        startupAdImageTempFile.delete()
    }
}

/**
 * Deletes both image files and all four metadata keys, so readStartupAdCache returns null on the
 * next launch.
 */
internal fun AppViewModel.clearStartupAdCache() {
    startupAdImageFile.delete()
    startupAdImageTempFile.delete()
    prefs.edit()
        .remove(startupAdRevisionKey)
        .remove(startupAdEnabledKey)
        .remove(startupAdTitleKey)
        .remove(startupAdImageUrlKey)
        .apply()
}

// 服务端未给出 revision 时，由开关、标题和图片地址拼出一个。
internal fun AppViewModel.startupAdRevision(
    enabled: Boolean,
    title: String,
    imageUrl: String,
    serverRevision: String,
): String = serverRevision.trim().ifEmpty {
    "${if (enabled) "1" else "0"}|$title|$imageUrl"
}

/**
 * Returns the bytes only when the server answers 2xx with a non-empty body of at most 20 MiB
 * (20,971,520 bytes) that BitmapFactory can decode. Every other outcome, including any exception,
 * yields null.
 */
internal suspend fun AppViewModel.downloadStartupAdImage(imageUrl: String): ByteArray? =
    withContext(Dispatchers.IO) {
        // A connection that is not an HttpURLConnection yields null without a request.
        val connection = URL(imageUrl).openConnection() as? HttpURLConnection ?: return@withContext null
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            // Caches are bypassed on both sides, so a changed image at the same URL is fetched
            // fresh.
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode !in 200..299) return@withContext null
            val bytes = connection.inputStream.use { it.readBytes() }
            // The size limit is checked only after the whole body has been read into memory.
            if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) return@withContext null
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) {
                return@withContext null
            }
            bytes
        } catch (_: Exception) {
            null
        } finally {
            // disconnect runs on every path, including the early returns.
            connection.disconnect()
        }
    }

/**
 * Applies the server's startup ad config to the cache, and any failure of api.startupAd leaves the
 * cache as it is. With a cache, the ad on screen is not changed and updates take effect on the
 * next launch. Without one, a new download is also shown at once, and startStartupSplash waits for
 * that.
 */
internal suspend fun AppViewModel.refreshStartupAdCache(
    cached: StartupAdCacheSnapshot?,
) {
    val data = runCatching { api.startupAd(platform = "android") }.getOrNull() ?: return
    val enabled = data.bool("enabled")
    val title = data.string("title", "")
    val imageUrl = data.string("image_url", "").trim()
    val revision = startupAdRevision(
        enabled,
        title,
        imageUrl,
        data.string("revision", ""),
    )
    // On the cached path, a disabled or imageless config clears the cache, and a matching revision
    // means there is nothing to do.
    if (cached != null) {
        if (!enabled || imageUrl.isBlank()) {
            withContext(Dispatchers.IO) { clearStartupAdCache() }
            return
        }
        if (cached.metadata.revision == revision) return
        // The same URL with a new revision, such as a changed title, rewrites the metadata and
        // keeps the stored image. A new URL needs a successful download first; otherwise the old
        // cache stays.
        val imageData = if (cached.metadata.imageUrl == imageUrl) {
            null
        } else {
            downloadStartupAdImage(imageUrl) ?: return
        }
        withContext(Dispatchers.IO) {
            writeStartupAdCache(
                StartupAdCacheMetadata(revision, enabled, title, imageUrl),
                imageData,
            )
        }
        return
    }
    // A first-time cache accepts only an https URL, compared case-insensitively.
    if (!enabled || !imageUrl.startsWith("https://", ignoreCase = true)) return
    val imageData = downloadStartupAdImage(imageUrl) ?: return
    withContext(Dispatchers.IO) {
        writeStartupAdCache(
            StartupAdCacheMetadata(revision, enabled, title, imageUrl),
            imageData,
        )
    }
    // The image is decoded again here so the new ad appears on the current splash.
    val bitmap = BitmapFactory.decodeByteArray(
        imageData,
        0,
        imageData.size,
    )
    startupAdImage.value = bitmap?.asImageBitmap()
    startupAdTitle.value = title
}

/**
 * Missing or malformed JSON reads as an empty queue instead of throwing.
 */
internal fun AppViewModel.readPendingSmartJumpRopeBatches(): JSONArray {
    val raw = smartJumpRopeQueuePrefs.getString("batches", "[]") ?: "[]"
    return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
}

internal fun AppViewModel.savePendingSmartJumpRopeBatches(batches: JSONArray) {
    smartJumpRopeQueuePrefs.edit().putString("batches", batches.toString()).apply()
    // Every save also refreshes smartJumpRopePendingRecordCount by summing each batch's records
    // array; a batch without one counts 0.
    smartJumpRopePendingRecordCount.value = batches.objects().sumOf { it.optJSONArray("records")?.length() ?: 0 }
}

/**
 * Maps each smartJumpRopeLocalTotalKey to an object holding total_count, last_hardware_count and
 * hardware_daily_total_reconciled. Malformed JSON reads as empty.
 */
internal fun AppViewModel.readSmartJumpRopeLocalTotals(): JSONObject {
    val raw = smartJumpRopeQueuePrefs.getString("daily_totals", "{}") ?: "{}"
    return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
}

internal fun AppViewModel.saveSmartJumpRopeLocalTotals(totals: JSONObject) {
    smartJumpRopeQueuePrefs.edit().putString("daily_totals", totals.toString()).apply()
}

/** 取本地、硬件与服务端总数中的最大值，负数按 0 计。 */
internal fun mergeSmartJumpRopeDailyTotal(
    localTotal: Int,
    hardwareDailyTotal: Int,
    serverTotal: Int,
): Int = maxOf(
    localTotal.coerceAtLeast(0),
    hardwareDailyTotal.coerceAtLeast(0),
    serverTotal.coerceAtLeast(0),
)

/**
 * Before the first reconciliation, the hardware's day total replaces the local one outright; after
 * that, the larger value wins. Example: local 120 and hardware 80 give 80 the first time and 120
 * on later calls.
 */
internal fun reconcileSmartJumpRopeDailyTotal(
    localTotal: Int,
    hardwareDailyTotal: Int,
    alreadyReconciled: Boolean,
): Int = if (alreadyReconciled) {
    maxOf(localTotal.coerceAtLeast(0), hardwareDailyTotal.coerceAtLeast(0))
} else {
    hardwareDailyTotal.coerceAtLeast(0)
}

internal fun smartJumpRopeHardwareDayTotals(
    records: Iterable<AndroidJumpRopeRecord>,
): SmartJumpRopeHardwareDayTotals {
    // distinctBy keeps the first record for each recordKey, so a record reported twice counts
    // once. Negative counts and durations add 0.
    val uniqueRecords = records.distinctBy { it.recordKey }
    return SmartJumpRopeHardwareDayTotals(
        count = uniqueRecords.sumOf { it.count.coerceAtLeast(0) },
        durationSeconds = uniqueRecords.sumOf { it.durationSeconds.coerceAtLeast(0) },
    )
}

/**
 * Adds only forward movement of the hardware counter to the running total. Example: total 50,
 * previous hardware 30 and current 42 give total 62 and baseline 42. If the counter drops to 5,
 * delta is 0, the total stays 50 and the baseline becomes 5, so a next reading of 8 adds 3. A null
 * previous reading only sets the baseline.
 */
internal fun mergeSmartJumpRopeLiveCount(
    previousTotal: Int,
    previousHardwareCount: Int?,
    currentHardwareCount: Int,
): SmartJumpRopeLiveMerge {
    val safePreviousTotal = previousTotal.coerceAtLeast(0)
    val safeCurrentHardware = currentHardwareCount.coerceAtLeast(0)
    val delta = if (
        previousHardwareCount != null &&
        safeCurrentHardware >= previousHardwareCount
    ) {
        safeCurrentHardware - previousHardwareCount
    } else {
        0
    }
    return SmartJumpRopeLiveMerge(
        totalCount = safePreviousTotal + delta,
        lastHardwareCount = safeCurrentHardware,
    )
}

/**
 * Totals are kept per child, task and task date, so a new day or another child starts from an
 * empty entry.
 */
internal fun AppViewModel.smartJumpRopeLocalTotalKey(task: ChildTask): String =
    "${selectedChild.value.id}:${task.id}:${task.date}"

fun AppViewModel.prepareSmartJumpRopeLocalTotal(task: ChildTask) {
    // Tasks of any other kind reset the displayed total to 0.
    if (task.builtinKind != "builtin_smart_jump_rope") {
        smartJumpRopeDailyTotalCount.value = 0
        return
    }
    val totals = readSmartJumpRopeLocalTotals()
    val key = smartJumpRopeLocalTotalKey(task)
    val local = totals.obj(key)
    val detail = taskDetail.value?.takeIf { it.instanceId == task.id }
    val payload = detail?.payload ?: JSONObject()
    // Server progress is read from "progress" when it has any fields, and otherwise from "state".
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    // The stored local total is raised to the server total when the server is ahead, and it is
    // persisted only in that case.
    val localTotal = maxOf(local.int("total_count"), progress.int("total_count"))
    if (localTotal != local.int("total_count")) {
        totals.put(key, local.put("total_count", localTotal))
        saveSmartJumpRopeLocalTotals(totals)
    }
    smartJumpRopeDailyTotalCount.value = localTotal
    // When the local total is ahead of the server, progress is updated locally. Passing the
    // progress's own duration leaves the duration unchanged, since applyLocalSmartJumpRopeReading
    // takes the larger value.
    if (localTotal > progress.int("total_count") && progress.length() > 0) {
        applyLocalSmartJumpRopeReading(localTotal, progress.int("total_duration_seconds"))
    }
}

/**
 * Feeds a live hardware counter into the stored day total through mergeSmartJumpRopeLiveCount and
 * returns the total to display.
 */
fun AppViewModel.observeSmartJumpRopeCount(
    task: ChildTask,
    hardwareCount: Int,
    durationSeconds: Int = 0,
    readingAt: String? = null,
): Int {
    if (task.builtinKind != "builtin_smart_jump_rope") {
        return smartJumpRopeDailyTotalCount.value
    }
    val totals = readSmartJumpRopeLocalTotals()
    val key = smartJumpRopeLocalTotalKey(task)
    val local = totals.obj(key)
    val safeHardwareCount = hardwareCount.coerceAtLeast(0)
    // An absent key and an explicit JSON null both mean there is no baseline yet, so the first
    // reading only seeds it and adds nothing.
    val lastHardwareCount = when {
        !local.has("last_hardware_count") -> null
        local.isNull("last_hardware_count") -> null
        else -> local.optInt("last_hardware_count")
    }
    val previousLocalTotal = local.int("total_count", 0)
    val merge = mergeSmartJumpRopeLiveCount(
        previousTotal = previousLocalTotal,
        previousHardwareCount = lastHardwareCount,
        currentHardwareCount = safeHardwareCount,
    )
    val localTotal = merge.totalCount
    // The first reading counts as a change even when nothing is added, so that the baseline gets
    // stored.
    val hardwareChanged = lastHardwareCount == null ||
        lastHardwareCount != merge.lastHardwareCount
    if (hardwareChanged || localTotal != previousLocalTotal) {
        totals.put(
            key,
            local
                .put("total_count", localTotal)
                .put("last_hardware_count", merge.lastHardwareCount),
        )
        saveSmartJumpRopeLocalTotals(totals)
    }
    // The displayed total never goes down here; a higher value from another source is kept.
    val displayTotal = maxOf(smartJumpRopeDailyTotalCount.value, localTotal)
    smartJumpRopeDailyTotalCount.value = displayTotal
    // Progress is pushed only when the hardware count moved, so repeated identical readings do not
    // update taskDetail.
    if (hardwareChanged) {
        applyLocalSmartJumpRopeReading(
            dailyTotalCount = displayTotal,
            dailyTotalDurationSeconds = durationSeconds.coerceAtLeast(0),
            readingAt = readingAt,
        )
    }
    return displayTotal
}

/**
 * 将当前硬件计数记为实时计数基线，之后的增量由
 * [observeSmartJumpRopeCount] 并入。
 */
internal fun AppViewModel.seedSmartJumpRopeLiveBaseline(
    task: ChildTask,
    hardwareCount: Int,
) {
    if (task.builtinKind != "builtin_smart_jump_rope") return
    val totals = readSmartJumpRopeLocalTotals()
    val key = smartJumpRopeLocalTotalKey(task)
    val local = totals.obj(key)
    val safeHardwareCount = hardwareCount.coerceAtLeast(0)
    // Writes only when the stored baseline is missing, null or different; total_count is left
    // untouched.
    if (
        !local.has("last_hardware_count") ||
        local.isNull("last_hardware_count") ||
        local.optInt("last_hardware_count") != safeHardwareCount
    ) {
        totals.put(key, local.put("last_hardware_count", safeHardwareCount))
        saveSmartJumpRopeLocalTotals(totals)
    }
}

/**
 * Merges a day total reported by the hardware and returns the total to display.
 * hardware_daily_total_reconciled decides whether the hardware total replaces the local total or
 * only raises it.
 */
fun AppViewModel.observeSmartJumpRopeDailyTotal(
    task: ChildTask,
    hardwareDailyTotal: Int,
    durationSeconds: Int = 0,
    readingAt: String? = null,
): Int {
    if (task.builtinKind != "builtin_smart_jump_rope") {
        return smartJumpRopeDailyTotalCount.value
    }
    val totals = readSmartJumpRopeLocalTotals()
    val key = smartJumpRopeLocalTotalKey(task)
    val local = totals.obj(key)
    val localTotal = local.int("total_count", 0)
    val detail = taskDetail.value?.takeIf { it.instanceId == task.id }
    val payload = detail?.payload ?: JSONObject()
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    val alreadyReconciled = local.optBoolean(
        "hardware_daily_total_reconciled",
        false,
    )
    val mergedTotal = reconcileSmartJumpRopeDailyTotal(
        localTotal = localTotal,
        hardwareDailyTotal = hardwareDailyTotal,
        alreadyReconciled = alreadyReconciled,
    )
    // The first call for a key always counts as changed, so the reconciled flag gets persisted.
    val hardwareChanged = !alreadyReconciled || mergedTotal != localTotal
    // The entry is updated in memory every time but saved only when something changed; in the
    // unchanged case it holds the same values.
    totals.put(
        key,
        local
            .put("total_count", mergedTotal)
            .put("hardware_daily_total_reconciled", true),
    )
    if (hardwareChanged) {
        saveSmartJumpRopeLocalTotals(totals)
    }
    // 已对账过时，显示值不低于当前已显示的总数。
    val cachedBaselineAdjusted = if (alreadyReconciled) {
        maxOf(smartJumpRopeDailyTotalCount.value, mergedTotal)
    } else {
        // On the first reconciliation the hardware total is taken as it is, so the displayed total
        // can drop below what was shown before.
        mergedTotal
    }
    smartJumpRopeDailyTotalCount.value = cachedBaselineAdjusted
    if (hardwareChanged) {
        applyLocalSmartJumpRopeReading(
            dailyTotalCount = cachedBaselineAdjusted,
            dailyTotalDurationSeconds = durationSeconds.coerceAtLeast(0),
            readingAt = readingAt,
        )
    }
    return cachedBaselineAdjusted
}

/**
 * Gives the best known total for the task: the largest of the stored local total, the server
 * progress total and the displayed value.
 */
fun AppViewModel.smartJumpRopeDailyTotal(task: ChildTask): Int {
    val local = readSmartJumpRopeLocalTotals().obj(smartJumpRopeLocalTotalKey(task)).int("total_count")
    val detail = taskDetail.value?.takeIf { it.instanceId == task.id }
    val payload = detail?.payload ?: JSONObject()
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    return maxOf(local, progress.int("total_count"), smartJumpRopeDailyTotalCount.value)
}

/**
 * Adds records to the pending upload queue. Batches are identified by instance id plus idempotency
 * key, so repeated calls with the same pair grow one batch. Empty input does nothing.
 */
fun AppViewModel.enqueueSmartJumpRopeRecords(
    instanceId: Int,
    records: JSONArray,
    idempotencyKey: String,
    dailyTotalCount: Int,
    dailyTotalDurationSeconds: Int,
    readingKey: String,
) {
    if (records.length() == 0) return
    val batches = readPendingSmartJumpRopeBatches()
    // A new batch is stamped with task_date from childLocalDate, the same day that
    // currentDayPendingSmartJumpRopeBatches filters on.
    val batch = batches.objects()
        .firstOrNull {
            it.optInt("instance_id") == instanceId &&
                it.optString("idempotency_key") == idempotencyKey
        }
        ?: JSONObject()
            .put("instance_id", instanceId)
            .put("idempotency_key", idempotencyKey)
            .put("task_date", childLocalDate())
            .put("queued_at", System.currentTimeMillis())
            .put("queued_at_iso", offlineSmartJumpRopeTimestamp())
            .put("records", JSONArray())
            .also { batches.put(it) }
    // Day totals only grow: a later call with a smaller total keeps the stored maximum, while
    // reading_key is always overwritten.
    batch.put("daily_total_count", maxOf(batch.optInt("daily_total_count", 0), dailyTotalCount))
    batch.put("daily_total_duration_seconds", maxOf(batch.optInt("daily_total_duration_seconds", 0), dailyTotalDurationSeconds))
    batch.put("reading_key", readingKey)
    val storedRecords = batch.optJSONArray("records") ?: JSONArray().also { batch.put("records", it) }
    // Records are deduplicated by record_key against those the batch already holds.
    val keys = buildSet {
        storedRecords.objects().forEach { record ->
            val key = record.optString("record_key")
            if (key.isNotBlank()) add(key)
        }
    }.toMutableSet()
    records.objects().forEach { record ->
        val key = record.optString("record_key")
        // Records with a blank key are skipped, and each kept record is stored as a copy rebuilt
        // from its JSON text.
        if (key.isNotBlank() && keys.add(key)) storedRecords.put(JSONObject(record.toString()))
    }
    savePendingSmartJumpRopeBatches(batches)
}

/**
 * Turns a record timestamp into a day string in the child's timezone by taking the first ten
 * characters of formatV4Timestamp's output. Blank input, or a result shorter than ten characters,
 * gives null.
 */
internal fun AppViewModel.smartJumpRopeLocalDate(recordedAt: String): String? {
    val value = recordedAt.trim()
    if (value.isBlank()) return null
    return formatV4Timestamp(
        value,
        TimeZone.getTimeZone(timezone.value),
    ).takeIf { it.length >= 10 }?.substring(0, 10)
}

/**
 * Returns only today's pending batches and prunes the stored queue to match. Batches stamped with
 * another day are dropped. Records whose recorded_at does not map to today, including blank ones,
 * are removed. Emptied batches are dropped, and unstamped batches get today's date. The queue is
 * rewritten only if something changed, and dropped data is then gone.
 */
internal fun AppViewModel.currentDayPendingSmartJumpRopeBatches(): JSONArray {
    val currentDay = childLocalDate()
    val batches = readPendingSmartJumpRopeBatches()
    val result = JSONArray()
    var changed = false
    batches.objects().forEach { batch ->
        val taskDate = batch.optString("task_date")
        if (taskDate.isNotBlank() && taskDate != currentDay) {
            changed = true
            return@forEach
        }
        val records = batch.optJSONArray("records") ?: JSONArray()
        val filteredRecords = JSONArray()
        records.objects().forEach { record ->
            val recordDay = smartJumpRopeLocalDate(record.optString("recorded_at"))
            if (recordDay == currentDay) filteredRecords.put(record)
        }
        if (filteredRecords.length() == 0) {
            changed = true
            return@forEach
        }
        if (filteredRecords.length() != records.length()) {
            batch.put("records", filteredRecords)
            changed = true
        }
        if (taskDate.isBlank()) {
            batch.put("task_date", currentDay)
            changed = true
        }
        result.put(batch)
    }
    if (changed) {
        savePendingSmartJumpRopeBatches(result)
    }
    return result
}

/**
 * Removes only the submitted keys, so records added to the same batch during an upload stay
 * queued. A batch with nothing left is dropped, and other batches are kept as they are. The queue
 * is always saved, which also refreshes the pending count.
 */
internal fun AppViewModel.removePendingSmartJumpRopeRecords(
    instanceId: Int,
    idempotencyKey: String,
    submittedKeys: Set<String>,
) {
    val batches = readPendingSmartJumpRopeBatches()
    val result = JSONArray()
    batches.objects().forEach { batch ->
        if (batch.optInt("instance_id") != instanceId || batch.optString("idempotency_key") != idempotencyKey) {
            result.put(batch)
            return@forEach
        }
        val pending = JSONArray()
        val records = batch.optJSONArray("records") ?: JSONArray()
        records.objects().forEach { record ->
            if (record.optString("record_key") !in submittedKeys) pending.put(record)
        }
        if (pending.length() > 0) {
            batch.put("records", pending)
            result.put(batch)
        }
    }
    savePendingSmartJumpRopeBatches(result)
}

/**
 * Builds a local active session so the task can run without the server. An existing session id is
 * kept; otherwise it is 0, which flushPendingSmartJumpRopeRecords treats as no session and answers
 * with api.startTask before syncing.
 */
fun AppViewModel.markSmartJumpRopeStartedOffline(task: ChildTask) {
    val currentDetail = taskDetail.value
    val payload = currentDetail?.takeIf { it.instanceId == task.id }?.payload ?: JSONObject()
    val session = payload.optJSONObject("session") ?: JSONObject().also { payload.put("session", it) }
    session.put("id", session.optInt("id", 0))
    session.put("instance_id", task.id)
    session.put("status", "active")
    if (session.optString("started_at").isBlank()) {
        session.put("started_at", offlineSmartJumpRopeTimestamp())
    }
    // Default progress (1000 jumps, 600 s, count_max_duration mode) is added only when the payload
    // has neither progress nor state, so server values are not replaced.
    if (!payload.has("progress") && !payload.has("state")) {
        payload.put(
            "progress",
            JSONObject()
                .put("condition_mode", "count_max_duration")
                .put("total_count", 0)
                .put("total_duration_seconds", 0)
                .put("target_count", 1000)
                .put("target_duration_seconds", 600)
                .put("count_met", false)
                .put("minimum_duration_met", false)
                .put("maximum_duration_met", false)
                .put("completed", false)
                .put("failed", false)
                .put("record_count", 0)
                .put("reading_count", 0)
                .put("completion_count", 0)
                .put("max_completions", task.successCount ?: 1)
                .put("remainder_count", 0),
        )
    }
    taskDetail.value = TaskDetail(
        instanceId = task.id,
        status = "in_progress",
        kind = task.builtinKind,
        session = session,
        payload = payload,
        instance = currentDetail?.instance ?: JSONObject(),
    )
}

/**
 * Applies a local reading to the selected task's progress without the server. It does nothing
 * unless the selected task matches taskDetail and progress has fields. Counts and durations never
 * go below what progress already holds.
 */
fun AppViewModel.applyLocalSmartJumpRopeReading(
    dailyTotalCount: Int,
    dailyTotalDurationSeconds: Int,
    readingAt: String? = null,
) {
    val task = selectedTask.value ?: return
    val detail = taskDetail.value?.takeIf { it.instanceId == task.id } ?: return
    val payload = detail.payload
    val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
    if (progress.length() == 0) return
    val cachedCount = maxOf(progress.int("total_count"), dailyTotalCount)
    val cachedDuration = maxOf(progress.int("total_duration_seconds"), dailyTotalDurationSeconds)
    val targetCount = progress.int("target_count", 1000).coerceAtLeast(1)
    val targetDuration = progress.int("target_duration_seconds", 600).coerceAtLeast(1)
    val countMet = cachedCount >= targetCount
    val minimumDurationMet = cachedDuration >= targetDuration
    // Max-duration mode needs some time recorded and no more than the target: 480 s against 600 s
    // passes, while 0 s or 700 s does not.
    val maximumDurationMet = cachedDuration > 0 && cachedDuration <= targetDuration
    val completed = when (progress.string("condition_mode")) {
        "count_min_duration" -> countMet && minimumDurationMet
        "count_max_duration" -> countMet && maximumDurationMet
        else -> countMet
    }
    val executorConfig = payload.obj("runtime").obj("executor_config")
    // max_completions comes from runtime executor_config, then from the task's successCount, then
    // 1, and is at least 1.
    val maxCompletions = executorConfig
        .int("max_completions", task.successCount ?: 1)
        .coerceAtLeast(1)
    // Example: count 2350 against target 1000, met, with max completions 1 gives completion_count
    // 1 and remainder_count 350; with max 3 it gives 2. When the task is not completed, the
    // previous completion_count is kept.
    val completionCount = if (completed) {
        (cachedCount / targetCount).coerceAtMost(maxCompletions)
    } else {
        progress.int("completion_count")
    }
    // completed stays true once set, because a zero completionCount keeps the previous flag.
    progress
        .put("total_count", cachedCount)
        .put("total_duration_seconds", cachedDuration)
        .put("count_met", countMet)
        .put("minimum_duration_met", minimumDurationMet)
        .put("maximum_duration_met", maximumDurationMet)
        .put("completed", if (completionCount > 0) true else progress.bool("completed"))
        .put("completion_count", completionCount)
        .put("max_completions", maxCompletions)
        .put("remainder_count", cachedCount % targetCount)
        .put(
            "last_synced_at",
            readingAt?.takeIf(String::isNotBlank) ?: offlineSmartJumpRopeTimestamp(),
        )
    // Progress is stored under "progress" even when it was read from "state", and taskDetail
    // receives a new copy so observers see the change.
    payload.put("progress", progress)
    taskDetail.value = detail.copy(
        status = if (completionCount > 0) "completed" else detail.status,
        payload = payload,
    )
}

/**
 * Each call builds its own formatter, so no SimpleDateFormat instance is shared between threads.
 * The output is UTC to the second with a literal Z.
 */
fun AppViewModel.offlineSmartJumpRopeTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

fun AppViewModel.requestSmartJumpRopeFlush() {
    // Single flight: a call made while a flush is running is ignored and not queued for a rerun.
    if (smartJumpRopeFlushJob?.isActive == true) return
    smartJumpRopeFlushJob = viewModelScope.launch {
        flushPendingSmartJumpRopeRecords()
    }
}

/**
 * Uploads today's pending batches in order, and only while online, signed in and in the child
 * role.
 */
internal suspend fun AppViewModel.flushPendingSmartJumpRopeRecords() {
    if (!networkOnline.value || !api.hasSession || role.value != UserRole.CHILD) return
    val batches = currentDayPendingSmartJumpRopeBatches()
    if (batches.length() == 0) return
    // The loop works on the snapshot read above; going offline partway stops it and leaves the
    // rest queued.
    for (index in 0 until batches.length()) {
        if (!networkOnline.value) return
        val batch = batches.optJSONObject(index) ?: continue
        val instanceId = batch.optInt("instance_id")
        val idempotencyKey = batch.optString("idempotency_key")
        val records = batch.optJSONArray("records") ?: JSONArray()
        if (instanceId <= 0 || idempotencyKey.isBlank() || records.length() == 0) continue
        try {
            // Without an active or in-progress session for this instance in taskDetail, the task
            // is started on the server first.
            val session = taskDetail.value?.takeIf { it.instanceId == instanceId }?.session
            val sessionStatus = session?.string("status") ?: ""
            val sessionId = session?.int("id") ?: 0
            if (sessionId <= 0 || sessionStatus !in setOf("active", "in_progress")) {
                val started = api.startTask(instanceId)
                selectedTask.value?.takeIf { it.id == instanceId }?.let { task ->
                    taskDetail.value = taskDetail(task, started)
                }
            }
            // The keys captured here are the ones removed after a successful sync.
            val submittedKeys = buildSet {
                records.objects().forEach { record ->
                    val key = record.optString("record_key")
                    if (key.isNotBlank()) add(key)
                }
            }
            // When a batch lacks day totals, the largest per-record value is used instead, and
            // reading_key falls back to a value built from the idempotency key.
            val dailyCount = batch.optInt("daily_total_count", records.objects().maxOfOrNull { it.int("count") } ?: 0)
            val dailyDuration = batch.optInt("daily_total_duration_seconds", records.objects().maxOfOrNull { it.int("duration_seconds") } ?: 0)
            val readingKey = batch.optString("reading_key", "android-offline-read-$idempotencyKey")
            val queuedAtIso = batch.optString("queued_at_iso", offlineSmartJumpRopeTimestamp())
            val synced = api.syncSmartJumpRope(
                instanceId = instanceId,
                records = records,
                idempotencyKey = idempotencyKey,
                dailyTotalCount = dailyCount,
                dailyTotalDurationSeconds = dailyDuration,
                readingKey = readingKey,
                readingAt = queuedAtIso,
            )
            // Records leave the queue only after syncSmartJumpRope returns without throwing.
            removePendingSmartJumpRopeRecords(instanceId, idempotencyKey, submittedKeys)
            selectedTask.value?.takeIf { it.id == instanceId }?.let { task ->
                taskDetail.value = taskDetail(task, synced)
                // Re-applying the local totals keeps the server response from lowering counts the
                // device already recorded.
                applyLocalSmartJumpRopeReading(
                    dailyTotalCount = maxOf(batch.optInt("daily_total_count", 0), smartJumpRopeDailyTotal(task)),
                    dailyTotalDurationSeconds = batch.optInt("daily_total_duration_seconds", 0),
                    readingAt = batch.optString("queued_at_iso", offlineSmartJumpRopeTimestamp()),
                )
                val payload = taskDetail.value?.payload ?: taskPayload(task.builtinKind, synced)
                val progress = payload.obj("progress").takeIf { it.length() > 0 } ?: payload.obj("state")
                showNotice(
                    when {
                        progress.bool("completed") || taskIsCompleted(task, taskDetail.value) -> "智能跳绳任务已完成，硬件记录已同步"
                        progress.bool("failed") -> "本轮超过最长时长，请重新开始一次跳绳"
                        else -> "离线跳绳记录已同步"
                    },
                )
                loadChildTasks(taskFilter.value)
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown; any other failure ends the flush and leaves this and later
            // batches queued for the next call.
            if (exception is CancellationException) throw exception
            return
        }
    }
}

/**
 * Sets networkOnline from the current default network, then keeps it updated through a default
 * network callback. A failure to register the callback is ignored.
 */
internal fun AppViewModel.startNetworkMonitoring() {
    val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    fun updateOnlineState() {
        val network = manager.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        networkOnline.value = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
    updateOnlineState()
    val callback = object : ConnectivityManager.NetworkCallback() {
        // onAvailable marks the app online before capabilities are known, and
        // onCapabilitiesChanged corrects that.
        override fun onAvailable(network: Network) {
            networkOnline.value = true
            checkServiceHealth()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            networkOnline.value = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            )
            if (!networkOnline.value) v4ServiceReachable.value = false
            if (networkOnline.value) checkServiceHealth()
        }

        override fun onLost(network: Network) {
            // Losing one network does not mean the device is offline, so the state is recomputed
            // from the active network.
            updateOnlineState()
            if (!networkOnline.value) v4ServiceReachable.value = false
        }
    }
    networkCallback = callback
    runCatching { manager.registerDefaultNetworkCallback(callback) }
    if (!networkOnline.value) v4ServiceReachable.value = false
    if (networkOnline.value) checkServiceHealth()
}

internal fun AppViewModel.checkServiceHealth() {
    // Each call cancels the previous check, so a burst of callbacks ends in one check. The health
    // call is tried twice, with a 1 s pause between attempts.
    networkHealthJob?.cancel()
    networkHealthJob = viewModelScope.launch {
        if (!networkOnline.value) {
            v4ServiceReachable.value = false
            return@launch
        }
        var reachable = false
        for (attempt in 0 until 2) {
            try {
                api.healthCheck()
                reachable = true
                break
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (attempt == 0) delay(1_000)
            }
        }
        v4ServiceReachable.value = reachable
        // Session restore happens at most once per view model, on the first reachable check with a
        // stored session.
        if (reachable && api.hasSession && !sessionRestoreAttempted) {
            sessionRestoreAttempted = true
            restoreSession()
        }
        if (reachable && role.value == UserRole.CHILD) syncChildPresenceRoute()
        if (reachable && role.value == UserRole.CHILD) requestSmartJumpRopeFlush()
    }
}

/**
 * Any stored value other than "child" maps to PARENT, which is also the default.
 */
internal fun AppViewModel.preferredRole(): UserRole =
    if (prefs.getString("preferred_mode", "parent") == "child") UserRole.CHILD else UserRole.PARENT

internal fun AppViewModel.rememberRole(value: UserRole) {
    prefs.edit()
        .putString("preferred_mode", if (value == UserRole.CHILD) "child" else "parent")
        .apply()
    // Switching to child starts the screen time service when allowed; any other role stops it.
    if (value == UserRole.CHILD) {
        startScreenTimeSyncServiceIfPossible()
    } else {
        stopScreenTimeSyncService()
    }
}

internal fun AppViewModel.startScreenTimeSyncServiceIfPossible() {
    val context = getApplication<Application>()
    // The service starts only for a signed-in child with usage access granted, and a failure to
    // start it is ignored.
    if (role.value != UserRole.CHILD || !api.hasSession || !AndroidScreenTimeSync.isUsageAccessGranted(context)) {
        return
    }
    val intent = Intent(context, ScreenTimeSyncService::class.java)
    runCatching { context.startForegroundService(intent) }
}

internal fun AppViewModel.stopScreenTimeSyncService() {
    getApplication<Application>().stopService(Intent(getApplication<Application>(), ScreenTimeSyncService::class.java))
}

/**
 * currentTime and localDate use the device timezone, unlike childLocalDate.
 */
fun AppViewModel.currentTime(): String = SimpleDateFormat("MM-dd HH:mm", Locale.US).apply {
    timeZone = TimeZone.getDefault()
}.format(Date())

fun AppViewModel.localDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = TimeZone.getDefault()
}.format(Date())

/** Today's date in the view model's configured timezone. */
fun AppViewModel.childLocalDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    // TimeZone.getTimeZone returns GMT for an unrecognised id.
    timeZone = TimeZone.getTimeZone(timezone.value)
}.format(Date())
