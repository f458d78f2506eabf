/*
 * Extension functions turn loosely shaped server JSON into the app's model objects, filling every
 * absent or null field with a fixed default instead of failing. The small typed getters at the top
 * are the base that every as* mapper uses, and obj/array return empty containers so nested lookups
 * can chain without null checks. Several mappers feed each other: finance settings supply default
 * rates for credit and loans, and sleep periods parsed from a child or presence object supply the
 * rest-period defaults. Time strings are checked as HH:mm and converted to minutes before a sleep
 * window is accepted, and UTC timestamps are reformatted into a given zone.
 */
package com.draritro.yecircle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys and explicit JSON nulls both yield the fallback; otherwise optString coerces numbers
 * and booleans to text, so a key holding 5 returns "5".
 */
fun JSONObject.string(key: String, fallback: String = ""): String = if (has(key) && !isNull(key)) optString(key, fallback) else fallback
/**
 * Same absent-or-null rule as string; optInt can also coerce a numeric string such as "7" to 7 and
 * returns the fallback when coercion fails.
 */
fun JSONObject.int(key: String, fallback: Int = 0): Int = if (has(key) && !isNull(key)) optInt(key, fallback) else fallback
fun JSONObject.double(key: String, fallback: Double = 0.0): Double = if (has(key) && !isNull(key)) optDouble(key, fallback) else fallback
fun JSONObject.bool(key: String, fallback: Boolean = false): Boolean = if (has(key) && !isNull(key)) optBoolean(key, fallback) else fallback
/**
 * Returns a fresh empty object when the key is missing or not an object, so callers read defaults
 * from it instead of branching.
 */
fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject()
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
/**
 * Elements that are not objects are skipped, so the result can be shorter than the array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Blank entries are dropped, so ["a", "", " "] gives just ["a"].
 */
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { optString(it).takeIf { value -> value.isNotBlank() } }
/**
 * Every value is read through string, so nested objects and numbers become text and nulls become
 * empty strings.
 */
fun JSONObject.toStringMap(): Map<String,String> {
    val out = linkedMapOf<String,String>()
    // The linked map keeps the order in which keys() returns the keys.
    keys().forEach { k -> out[k] = string(k) }
    return out
}
/**
 * With no collected_at value, the label falls back to the current time in the device's default
 * zone, without a year.
 */
fun JSONObject.timestampLabel(): String {
    val raw = string("collected_at")
    return if (raw.isEmpty()) SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date()) else raw
}

// Parse canonical UTC timestamps and render them in the requested wall-clock zone.
fun formatV4Timestamp(value: String, timezone: TimeZone): String {
    val raw = value.trim()
    if (raw.isEmpty()) return ""
    // Zoned and longer patterns come first because parse accepts a leading match and ignores
    // trailing text, so trying a shorter pattern first would silently drop seconds or an offset.
    val inputPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX","yyyy-MM-dd'T'HH:mm:ssXXX","yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS","yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd HH:mm:ss.SSS","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"
    )
    var parsed: Date? = null
    for (pattern in inputPatterns) {
        // Each attempt builds its own formatter, non-lenient so out-of-range fields fail, and
        // treats patterns without an offset as UTC; a ParseException becomes null and the loop
        // tries the next pattern.
        parsed = runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(raw)
        }.getOrNull()
        if (parsed != null) break
    }
    // When no pattern matches, the raw text is shown with T replaced by a space and cut to its
    // first 16 characters, which for ISO-like input is the date plus hours and minutes.
    val date = parsed ?: return raw.replace('T', ' ').take(16)
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { this.timeZone = timezone }.format(date)
}

/**
 * Passing-score bounds stay null unless the config object holds the key, and the whole config is
 * also kept as a raw key-to-value map for later lookups.
 */
fun JSONObject.asTemplate(): TaskTemplate {
    val config = obj("config")
    val questionTypes = config.array("allowed_question_types")
    val allowedQuestionTypes = (0 until questionTypes.length()).map { questionTypes.optString(it) }.filter { it.isNotEmpty() }
    // The icon defaults to the first character of the name, which itself has a fallback, so the
    // icon is never empty unless both icon and name are given as empty strings.
    val name = string("name", "任务模板")
    return TaskTemplate(int("id"), string("icon", name.take(1)), name, string("category", "—"), string("description"), string("version"), string("builtin_kind"), string("default_start_time", "08:00"), string("timeout_time", "20:00"), int("on_time_points", 3), int("late_points", 1), int("missed_points", -2), if (config.has("passing_score_min")) config.int("passing_score_min") else null, if (config.has("passing_score_max")) config.int("passing_score_max", 100) else null, int("max_completions", 1), allowedQuestionTypes, config.keys().asSequence().associateWith { config.opt(it) })
}
fun JSONObject.asToday() = TodaySummary(int("total"), int("completed"), int("rate"), int("points"), int("minutes"))

fun JSONObject.asParentPushPreferences(): ParentPushPreferences {
    // Preferences may arrive nested under preferences or flat on the root; an empty nested object
    // counts as absent and the root is read instead.
    val source = obj("preferences").let { if (it.length() > 0) it else this }
    // Each known definition key becomes an entry, defaulting to enabled when the server omits it.
    return ParentPushPreferences(parentPushPreferenceDefinitions.associate { it.key to source.bool(it.key, true) })
}

fun JSONObject.asPushMessageItem(): PushMessageItem = PushMessageItem(
    id = int("id"), childName = string("child_name"), eventType = string("event_type"),
    title = string("title", "系统通知"), body = string("body"), status = string("status", "pending"),
    createdAtUtc = string("created_at_utc"), sentAtUtc = string("sent_at_utc").takeIf { it.isNotBlank() },
    lastError = string("last_error"), isRead = bool("is_read")
)


fun JSONObject.asUserSuggestion(): UserSuggestion = UserSuggestion(
    id = int("id"), category = string("category"), categoryLabel = string("category_label", "其他建议"),
    title = string("title", "未命名建议"), content = string("content"), status = string("status", "received"),
    statusLabel = string("status_label", "已收到"), adminReply = string("admin_reply"),
    adminReplyAt = string("admin_reply_at").takeIf { it.isNotBlank() }, createdAt = string("created_at"),
    updatedAt = string("updated_at")
)

fun JSONObject.asAboutUpdateContent(): AboutUpdateContent = AboutUpdateContent(
    title = string("title", "关于我们"), content = string("content"),
    iosLatestVersion = string("ios_latest_version"), iosUpdateUrl = string("ios_update_url")
)

/**
 * Counts are clamped so the UI never sees negatives: a daily_limit of 0 becomes 1 and a used_today
 * of -5 becomes 0.
 */
fun JSONObject.asAiQuota(): AiQuotaSnapshot = AiQuotaSnapshot(
    tier = string("tier", "regular"), isVip = bool("is_vip"),
    vipExpiresAt = optString("vip_expires_at").ifBlank { null },
    timezone = string("timezone", "America/Chicago"), localDate = string("local_date"),
    dailyLimit = int("daily_limit", 20).coerceAtLeast(1), usedToday = int("used_today").coerceAtLeast(0),
    remainingToday = int("remaining_today", 20).coerceAtLeast(0),
    minimumIntervalSeconds = int("minimum_interval_seconds", 30).coerceAtLeast(0),
    lastCallAtUtc = string("last_call_at_utc").ifBlank { null },
    nextAllowedAtUtc = string("next_allowed_at_utc").ifBlank { null },
    retryAfterSeconds = int("retry_after_seconds").coerceAtLeast(0)
)

/**
 * legal and domestic are nested objects that default to empty, so their URLs and flags fall back
 * to blank or false.
 */
fun JSONObject.asVipCatalog(): VipCatalog {
    val legal = obj("legal")
    val domestic = obj("domestic")
    return VipCatalog(
        enabled = bool("enabled", true), currency = string("currency", "CNY"),
        products = array("products").objects().mapNotNull { item ->
            VipProduct(
                key = item.string("key").ifBlank { return@mapNotNull null },
                type = item.string("type", "subscription"),
                title = item.string("title", "VIP 会员"),
                description = item.string("description"),
                priceCny = item.string("price_cny", "¥—"),
                priceFen = item.int("price_fen"),
                domesticAvailable = item.bool("domestic_available")
            )
        },
        accountToken = string("purchase_account_token"),
        termsUrl = legal.string("terms_url"), privacyUrl = legal.string("privacy_url"),
        supportUrl = legal.string("support_url"),
        domesticEnabled = domestic.bool("enabled"), domesticChannels = domestic.array("channels").strings(),
        domesticSubscriptionMode = domestic.string("subscription_mode", "manual")
    )
}

fun JSONObject.asVipStatus(): VipStatus = VipStatus(
    isVip = bool("is_vip"), tier = string("tier", if (bool("is_vip")) "vip" else "regular"),
    source = string("source", "none"), expiresAt = optString("expires_at").ifBlank { null },
    autoRenewing = bool("auto_renewing")
)

/**
 * An unlimited account always gets null limit and null remaining slots, whatever the numeric
 * fields say.
 */
fun JSONObject.asChildBindingQuota(): ChildBindingQuota {
    val unlimited = bool("unlimited")
    // Limits are read only when present and non-null, then clamped at zero, so -3 becomes 0.
    val limit = if (has("child_bind_limit") && !isNull("child_bind_limit")) int("child_bind_limit").coerceAtLeast(0) else null
    val remaining = if (has("remaining_child_slots") && !isNull("remaining_child_slots")) int("remaining_child_slots").coerceAtLeast(0) else null
    return ChildBindingQuota(
        tier = string("tier", "regular"), isVip = bool("is_vip"),
        childBindLimit = if (unlimited) null else limit ?: 1,
        boundChildCount = int("bound_child_count").coerceAtLeast(0),
        remainingChildSlots = if (unlimited) null else (remaining ?: 0),
        unlimited = unlimited, label = string("label", "普通账户 · 1 个名额")
    )
}

fun JSONObject.asAccounts(): AccountSnapshot {
    val points = obj("points")
    val savings = obj("savings")
    // Point balance, savings balance and total points earned, in that order; savings earnings are
    // not read.
    return AccountSnapshot(points.double("balance"), savings.double("balance"), points.double("earned"))
}
fun JSONObject.asFinanceSettings(): FinanceSettingsSnapshot = FinanceSettingsSnapshot(
    savingsDailyRate = double("savings_daily_rate", 1.0),
    creditLimitRatio = double("credit_limit_ratio", 20.0),
    loanInterestMultiplier = double("loan_interest_multiplier", 120.0),
    loanDailyRate = double("loan_daily_rate", double("savings_daily_rate", 1.0) * double("loan_interest_multiplier", 120.0) / 100.0)
)
fun JSONObject.asFinance(): FinanceSnapshot {
    // Settings are parsed first because their credit ratio and loan daily rate serve as defaults
    // for the credit block and for each loan below.
    val settings = obj("settings").asFinanceSettings()
    val today = obj("today")
    val credit = obj("credit")
    return FinanceSnapshot(
        settings = settings,
        accounts = obj("accounts").asAccounts(),
        today = FinanceTodaySnapshot(today.string("date"), today.double("positive_points"), today.double("savings_interest"), today.double("loan_interest"), today.double("loan_principal"), today.string("interest_settlement_date").ifBlank { null }),
        credit = FinanceCreditSnapshot(credit.double("limit"), credit.double("ratio", settings.creditLimitRatio), credit.double("historical_positive_points"), credit.double("used"), credit.double("available")),
        currentLoan = double("current_loan"), cumulativeInterest = double("cumulative_interest"), activeLoanCount = int("active_loan_count"),
        loans = array("loans").objects().map {
            // A loan with no daily_interest_rate inherits the rate from settings; installment
            // count defaults to 30 and status to active.
            LoanSnapshot(it.int("id"), it.double("principal_amount"), it.double("remaining_principal"), it.int("installment_count", 30), it.int("installments_paid"), it.string("status", "active"), it.double("daily_interest_rate", settings.loanDailyRate), it.string("created_at"))
        }
    )
}
/**
 * A record is kept only with a positive id and a direction of exactly deposit or withdraw;
 * anything else returns null.
 */
fun JSONObject.asSavingsTransfer(): SavingsTransferRecord? = SavingsTransferRecord(int("id"), string("direction"), double("amount"), double("previous_points"), double("previous_savings"), double("current_points"), double("current_savings"), string("changed_at", "—")).takeIf { it.id > 0 && (it.direction == "deposit" || it.direction == "withdraw") }
/**
 * Records that fail the check in asSavingsTransfer are left out of the list.
 */
fun JSONObject.asSavingsTransfers(): List<SavingsTransferRecord> = array("transfers").objects().mapNotNull { it.asSavingsTransfer() }

fun JSONObject.asPointChange(): PointChangeRecord? = PointChangeRecord(
    id = int("id"),
    amount = double("amount"),
    balanceBefore = double("balance_before"),
    balanceAfter = double("balance_after"),
    reason = string("reason"),
    referenceType = string("reference_type"),
    referenceId = if (has("reference_id") && !isNull("reference_id")) int("reference_id") else null,
    createdByMemberId = if (has("created_by_member_id") && !isNull("created_by_member_id")) int("created_by_member_id") else null,
    createdAt = string("created_at", "—")
).takeIf { it.id > 0 }

fun JSONObject.asPointChanges(): List<PointChangeRecord> = array("point_changes").objects().mapNotNull { it.asPointChange() }

/**
 * Needs exactly two colon-separated integer parts within clock range: "7:05" passes, "24:00" and
 * "08:30:00" fail, and " 30" in the minute part fails because toIntOrNull rejects spaces.
 */
private fun validSleepTime(value: String): Boolean {
    val parts = value.trim().split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: return false
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: return false
    return parts.size == 2 && hour in 0..23 && minute in 0..59
}

/**
 * Converts a checked HH:mm to minutes after midnight, e.g. "22:30" gives 22 × 60 + 30 = 1350;
 * invalid input yields null.
 */
internal fun sleepMinutesOrNull(value: String): Int? {
    if (!validSleepTime(value)) return null
    val parts = value.trim().split(":")
    return parts[0].toInt() * 60 + parts[1].toInt()
}

/**
 * Any one of the current or older key names counts, so a payload carrying only rest_end is still
 * treated as a sleep period.
 */
fun JSONObject.hasSleepPeriodFields(): Boolean = has("enabled") || has("sleep_period_enabled") || has("start_time") || has("end_time") || has("sleep_start_time") || has("sleep_end_time") || has("rest_start") || has("rest_end")

// Absent sleep fields means unknown, never a default night window.
fun JSONObject.asSleepPeriod(fallbackTimezone: String = "America/Chicago"): ChildSleepPeriod {
    if (!hasSleepPeriodFields()) return ChildSleepPeriod(timezone = fallbackTimezone)
    // Key names are tried newest first, and a blank value falls through to the next name.
    val start = string("start_time").ifBlank { string("sleep_start_time").ifBlank { string("rest_start") } }.trim()
    val end = string("end_time").ifBlank { string("sleep_end_time").ifBlank { string("rest_end") } }.trim()
    val startMinutes = sleepMinutesOrNull(start)
    val endMinutes = sleepMinutesOrNull(end)
    // Both ends must parse and differ; an equal start and end is a zero-length window and is
    // rejected.
    val rangeValid = startMinutes != null && endMinutes != null && startMinutes != endMinutes
    // enabled wins over sleep_period_enabled, and with neither present a valid range counts as
    // enabled.
    val requestedEnabled = if (has("enabled")) bool("enabled") else if (has("sleep_period_enabled")) bool("sleep_period_enabled") else true
    return ChildSleepPeriod(
        enabled = requestedEnabled && rangeValid,
        startTime = if (rangeValid) start else "",
        endTime = if (rangeValid) end else "",
        timezone = string("timezone", fallbackTimezone).ifBlank { fallbackTimezone },
        crossMidnight = rangeValid && startMinutes!! > endMinutes!!
    )
}
/**
 * The flat settings map uses only the sleep_* and rest_* names, not the enabled, start_time or
 * end_time keys that the JSON version also accepts.
 */
fun Map<String,String>.hasSleepPeriodFields(): Boolean = containsKey("sleep_period_enabled") || containsKey("sleep_start_time") || containsKey("sleep_end_time") || containsKey("rest_period_enabled") || containsKey("rest_start") || containsKey("rest_end")

/**
 * Same validation as the JSON version, but the zone comes only from the argument, with a blank
 * argument replaced by the fixed default.
 */
fun Map<String,String>.asSleepPeriod(timezone: String): ChildSleepPeriod {
    if (!hasSleepPeriodFields()) return ChildSleepPeriod(timezone = timezone.ifBlank { "America/Chicago" })
    val start = this["sleep_start_time"].orEmpty().ifBlank { this["rest_start"].orEmpty() }.trim()
    val end = this["sleep_end_time"].orEmpty().ifBlank { this["rest_end"].orEmpty() }.trim()
    val startMinutes = sleepMinutesOrNull(start)
    val endMinutes = sleepMinutesOrNull(end)
    val rangeValid = startMinutes != null && endMinutes != null && startMinutes != endMinutes
    val requestedEnabled = when {
        // Only "1" or a case-insensitive "true" enables; any other value, including "yes" or an
        // empty string, disables.
        containsKey("sleep_period_enabled") -> this["sleep_period_enabled"] == "1" || this["sleep_period_enabled"].equals("true", true)
        containsKey("rest_period_enabled") -> this["rest_period_enabled"] == "1" || this["rest_period_enabled"].equals("true", true)
        else -> true
    }
    return ChildSleepPeriod(
        enabled = requestedEnabled && rangeValid,
        startTime = if (rangeValid) start else "",
        endTime = if (rangeValid) end else "",
        timezone = timezone.ifBlank { "America/Chicago" },
        crossMidnight = rangeValid && startMinutes!! > endMinutes!!
    )
}

fun JSONObject.asChild(): ChildProfile {
    val timezoneId = string("timezone", "America/Chicago")
    val presence = obj("presence")
    val device = presence.obj("device")
    // The avatar initial is the first character of the nickname, and the sleep period is parsed
    // with the child's own zone as its fallback.
    return ChildProfile(int("id"), string("nickname", "孩子"), string("nickname", "孩子").take(1), status = string("status", "active"), grade = string("grade", "年级未设置"), timezone = timezoneId, today = obj("today").asToday(), accounts = obj("accounts").asAccounts(), relationRole = string("relation_role", "manager"), presenceOnline = presence.bool("online"), presencePlatform = device.string("platform"), presencePage = presence.string("page"), sleepPeriod = obj("sleep_period").asSleepPeriod(timezoneId))
}
/**
 * The fallback sleep period, such as one taken from a child profile, is used only when this
 * payload carries no sleep fields.
 */
fun JSONObject.asPresence(fallbackSleepPeriod: ChildSleepPeriod? = null): PresenceSnapshot {
    fun usagePeriod(period: JSONObject, key: String) = UsagePeriodSnapshot(
        period = period.string("period", key),
        label = period.string("label", key),
        startDate = period.string("start_date"),
        endDate = period.string("end_date"),
        totalSeconds = period.int("total_seconds"),
        totalMinutes = period.int("total_minutes"),
        totalLabel = period.string("total_label", "0分钟"),
        buckets = period.array("buckets").objects().map {
            // A bucket label defaults to the last two characters of its date string, which for a
            // yyyy-MM-dd date is the day of the month.
            PresenceDay(it.string("date"), it.int("active_minutes"), it.int("page_visits"), it.int("active_seconds"), it.int("session_count"), it.string("label", it.string("date").takeLast(2)))
        }
    )
    val periods = obj("periods")
    val timezoneId = string("timezone", "America/Chicago")
    val sleepObject = obj("sleep_period")
    // Precedence is the payload's own sleep fields, then the caller's fallback, then an unknown
    // period in this payload's zone.
    val sleepPeriod = when {
        sleepObject.hasSleepPeriodFields() -> sleepObject.asSleepPeriod(timezoneId)
        fallbackSleepPeriod != null -> fallbackSleepPeriod
        else -> ChildSleepPeriod(timezone = timezoneId)
    }
    return PresenceSnapshot(
        weeklyActiveMinutes = int("weekly_active_minutes"),
        weeklyActiveLabel = string("weekly_active_label", "0分钟"),
        days = array("days").objects().map {
            PresenceDay(it.string("date"), it.int("active_minutes"), it.int("page_visits"), it.int("active_seconds"), it.int("session_count"), it.string("label", it.string("date").takeLast(2)))
        },
        hourly = array("hourly").let { arr -> (0 until 24).map { arr.optInt(it, 0) } },
        restConfigured = bool("rest_period_configured", sleepPeriod.enabled),
        periods = periods.keys().asSequence().associateWith { key -> usagePeriod(periods.obj(key), key) },
        sleepPeriod = sleepPeriod
    )
}
fun JSONObject.asDeviceUsage(): DeviceUsageRemote {
    fun items(key: String, kind: String) = array(key).objects().map {
        // The display name falls back to the identifier and then to the same placeholder, so the
        // two match when only the identifier is missing.
        DeviceUsageItem(it.string("identifier", "未识别"), it.string("display_name", it.string("identifier", "未识别")), it.int("activity_seconds"), it.int("pickups"), it.int("notifications"), it.string("kind", kind))
    }
    return DeviceUsageRemote(
        reportCount = int("report_count"),
        totalActivitySeconds = int("total_activity_seconds"),
        timezone = string("timezone"),
        lastCollectedAt = if (has("last_collected_at")) string("last_collected_at") else null,
        applications = items("applications", "application"),
        webDomains = items("web_domains", "web_domain"),
        categories = items("categories", "category"),
        days = array("days").objects().map { day ->
            DeviceUsageDay(
                date = day.string("date"),
                applications = day.array("applications").objects().map {
                    DeviceUsageItem(it.string("identifier", "未识别"), it.string("display_name", it.string("identifier", "未识别")), it.int("activity_seconds"), it.int("pickups"), it.int("notifications"), it.string("kind", "application"))
                },
                totalActivitySeconds = day.int("total_activity_seconds"),
                weekday = day.string("weekday"),
                day = day.string("day"),
                isToday = day.bool("is_today"),
                deductionStatus = day.string("deduction_status", "not_deducted"),
                deductionPoints = day.int("deduction_points"),
                dailyTotalSeconds = day.int("daily_total_seconds"),
                dailyLimitSeconds = day.int("daily_limit_seconds"),
                deductionCreatedAt = day.string("deduction_created_at").ifBlank { null }
            )
        }
    )
}
fun JSONObject.asDeviceUsageLimitRule(): DeviceUsageLimitRule {
    fun apps(key: String) = array(key).objects().map {
        DeviceUsageRuleApp(
            identifier = it.string("identifier", it.string("app_identifier", "未识别")),
            displayName = it.string("display_name", it.string("app_name", it.string("identifier", "未识别"))),
            activitySeconds = it.int("activity_seconds"),
            lastSeenAt = it.string("last_seen_at").ifBlank { null }
        )
    }
    val excluded = apps("excluded_apps")
    val selectedApps = apps("apps")
    // Without an explicit mode, include is chosen only when there are selected apps and no
    // excluded ones; otherwise exclude.
    val mode = string("app_selection_mode", if (excluded.isEmpty() && selectedApps.isNotEmpty()) "include" else "exclude")
    return DeviceUsageLimitRule(
        id = int("id"),
        childId = int("child_id"),
        enabled = bool("enabled"),
        dailyLimitMinutes = int("daily_limit_minutes"),
        dailyLimitSeconds = int("daily_limit_seconds"),
        deductionPoints = int("deduction_points"),
        version = int("version"),
        effectiveAt = string("effective_at").ifBlank { null },
        updatedAt = string("updated_at").ifBlank { null },
        appSelectionMode = if (mode == "include") "include" else "exclude",
        apps = selectedApps,
        excludedApps = excluded,
        availableApps = apps("available_apps"),
        lastDeduction = optJSONObject("last_deduction")?.let {
            // The deduction is null when the server sends no last_deduction object; point balances
            // default to 0.0.
            DeviceUsageLimitDeduction(it.string("usage_date"), it.string("created_at"), it.int("daily_total_seconds"), it.int("deduction_points"), it.optDouble("points_before", 0.0), it.optDouble("points_after", 0.0))
        }
    )
}
fun JSONObject.asFootprint(): FootprintSnapshot {
    val summary = obj("summary")
    // Day rows come from days when that key exists, otherwise from daily_query; labels are not set
    // here.
    val days = array(if (has("days")) "days" else "daily_query").objects().map {
        PresenceDay(it.string("date"), it.int("active_minutes"), it.int("page_visits"), it.int("active_seconds"), it.int("session_count"))
    }
    val localHours = array("active_hours")
    val online = obj("online")
    val device = online.obj("device")
    // Arguments are positional, so their order must match the snapshot constructor; seconds totals
    // follow the device usage block rather than the minute totals.
    return FootprintSnapshot(
        summary.int("historical_online_minutes"),
        summary.int("average_daily_minutes"),
        summary.int("total_page_visits"),
        summary.int("today_sessions"),
        days,
        (0 until 24).map { localHours.optInt(it, 0) },
        obj("device_usage").asDeviceUsage(),
        summary.int("historical_online_seconds"),
        summary.int("average_daily_seconds"),
        PresenceOnlineSnapshot(
            online.bool("online"),
            online.string("status", "offline"),
            online.string("timezone", string("timezone", "America/Chicago")),
            online.string("page"),
            online.string("previous_page"),
            online.string("session_started_at_local").ifBlank { null },
            online.string("entered_at_local").ifBlank { null },
            online.string("last_heartbeat_at_local").ifBlank { null },
            online.string("ended_at_local").ifBlank { null },
            online.string("end_reason"),
            online.int("current_duration_seconds"),
            online.int("current_page_duration_seconds"),
            device.string("platform"),
            device.string("app_version")
        ),
        array("page_duration").objects().map {
            PresencePageDuration(it.string("page"), it.int("visit_count"), it.int("total_seconds"), it.int("total_minutes"))
        },
        array("visit_timeline").objects().mapIndexed { index, item ->
            PresenceVisit(
                item.int("id", index),
                item.string("session_key"),
                item.string("previous_page"),
                item.string("page"),
                item.string("entered_at_local"),
                item.string("left_at_local"),
                item.int("duration_seconds"),
                item.string("end_reason"),
                item.string("platform"),
                item.string("app_version")
            )
        },
        string("timezone", "America/Chicago")
    )
}
