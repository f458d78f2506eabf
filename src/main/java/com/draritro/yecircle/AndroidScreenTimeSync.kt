package com.draritro.yecircle

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads this phone's app usage from UsageStatsManager, day by day in the child's timezone, and
 * uploads each day to /child/device-usage-reports. Days already uploaded are remembered, so a
 * catch-up sends only what is missing (at most the last week).
 */
object AndroidScreenTimeSync {
    data class Result(
        val authorized: Boolean,
        val completed: Boolean,
        val uploaded: Boolean,
        val snapshot: DeviceUsageReadSnapshot?
    )

    private const val PREFERENCES = "ye_circle_screen_time"
    private const val CATCH_UP_DAYS = 7
    private const val MIN_INTERVAL_MS = 15 * 60 * 1000L

    fun isUsageAccessGranted(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** Uploads every day since the last uploaded one, ending with today. Without usage access there is nothing to catch up. */
    suspend fun syncUntilCaughtUp(context: Context, api: V4Api): Result {
        if (!isUsageAccessGranted(context)) return Result(false, true, false, null)
        val zone = childZone(context)
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val today = dayFormat(zone).format(Date())
        val last = preferences.getString("last_uploaded_date", null)
        val days = (CATCH_UP_DAYS - 1 downTo 0).map { dayStart(zone, -it) }
            .filter { last == null || dayFormat(zone).format(Date(it)) >= last }
        var snapshot: DeviceUsageReadSnapshot? = null
        for (start in days) {
            val result = uploadDay(context, api, zone, start) ?: return Result(true, false, false, snapshot)
            if (dayFormat(zone).format(Date(start)) == today) snapshot = result
        }
        return Result(true, true, true, snapshot)
    }

    /** Today's usage; unless forced, at most one upload every 15 minutes. */
    suspend fun sync(context: Context, api: V4Api, force: Boolean): Result {
        if (!isUsageAccessGranted(context)) return Result(false, true, false, null)
        val zone = childZone(context)
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - preferences.getLong("last_upload_at", 0L) < MIN_INTERVAL_MS) {
            return Result(true, true, false, read(context, zone, dayStart(zone, 0)))
        }
        val snapshot = uploadDay(context, api, zone, dayStart(zone, 0))
            ?: return Result(true, false, false, null)
        return Result(true, true, true, snapshot)
    }

    private suspend fun uploadDay(context: Context, api: V4Api, zone: TimeZone, start: Long): DeviceUsageReadSnapshot? {
        val snapshot = read(context, zone, start)
        val date = dayFormat(zone).format(Date(start))
        val applications = JSONArray()
        snapshot.applications.forEach {
            applications.put(
                JSONObject().put("identifier", it.identifier).put("display_name", it.displayName)
                    .put("activity_seconds", it.activitySeconds).put("pickups", it.pickups)
                    .put("notifications", it.notifications).put("kind", it.kind)
            )
        }
        val body = JSONObject()
            .put("collected_at", isoFormat().format(Date()))
            .put("timezone", zone.id)
            .put("date", date)
            .put("applications", applications)
        runCatching { api.uploadUsage(body) }.getOrNull() ?: return null
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("last_uploaded_date", date)
            .putLong("last_upload_at", System.currentTimeMillis())
            .apply()
        return snapshot
    }

    private suspend fun read(context: Context, zone: TimeZone, start: Long): DeviceUsageReadSnapshot =
        withContext(Dispatchers.IO) {
            val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return@withContext DeviceUsageReadSnapshot()
            val end = minOf(start + 24 * 3600 * 1000L, System.currentTimeMillis())
            val items = manager.queryAndAggregateUsageStats(start, end).values
                .filter { it.packageName != context.packageName && it.totalTimeInForeground >= 1000 }
                .map { stats ->
                    val label = runCatching {
                        context.packageManager.getApplicationLabel(
                            context.packageManager.getApplicationInfo(stats.packageName, 0)
                        ).toString()
                    }.getOrDefault(stats.packageName)
                    DeviceUsageItem(stats.packageName, label, (stats.totalTimeInForeground / 1000).toInt())
                }
                .sortedByDescending { it.activitySeconds }
            val date = dayFormat(zone).format(Date(start))
            DeviceUsageReadSnapshot(
                applications = items,
                dailyApplications = listOf(DeviceUsageDay(date, items, items.sumOf { it.activitySeconds }))
            )
        }

    private fun childZone(context: Context): TimeZone {
        val id = context.getSharedPreferences("ye_circle_preferences", Context.MODE_PRIVATE)
            .getString("usage_child_timezone", null)
        return if (id.isNullOrBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(id)
    }

    private fun dayStart(zone: TimeZone, offsetDays: Int): Long = Calendar.getInstance(zone).apply {
        add(Calendar.DAY_OF_YEAR, offsetDays)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun dayFormat(zone: TimeZone) = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }

    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
