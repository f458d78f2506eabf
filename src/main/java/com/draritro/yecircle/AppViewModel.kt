/*
 * Holds every piece of screen state for the app as Compose mutable state inside one
 * AndroidViewModel, together with the network client, two private preference stores, cache files
 * and the handles of background jobs that other members start and replace. Construction runs the
 * init block, which calls restoreSavedLoginForm, loadServerDirectory and startStartupSplash,
 * counts queued smart jump rope records, and then calls startNetworkMonitoring, in that order. The
 * parsing helpers turn server JSON into workspace, career, growth, task and wish models, and
 * growth parsing reuses the completion-period and career parsers. onCleared cancels the tracked
 * jobs and unregisters the network callback when the ViewModel is destroyed.
 */
package com.draritro.yecircle

import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Properties marked internal set can only be reassigned inside this module, but the State objects
 * they hold stay writable through .value from anywhere.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    val api = V4Api(application.applicationContext)

    var route = mutableStateOf(AppRoute.LOGIN)
        internal set
    var startupSplashVisible = mutableStateOf(true)
        internal set
    var startupAdImage = mutableStateOf<ImageBitmap?>(null)
        internal set
    var startupAdTitle = mutableStateOf("")
        internal set
    var role = mutableStateOf(UserRole.PARENT)
        internal set
    var sleepGate = mutableStateOf<ChildSleepSnapshot?>(null)
        internal set

    // Authentication fields start empty.
    var loginMethod = mutableStateOf("phone")
    var loginAccount = mutableStateOf("")
    var loginPassword = mutableStateOf("")
    var loginMobile = mutableStateOf("")
    var registerStep = mutableStateOf(1)
    var registerRole = mutableStateOf<UserRole?>(null)
    var userName = mutableStateOf("")
    var accountEmail = mutableStateOf("")
    var emailVerified = mutableStateOf(false)
    var childName = mutableStateOf("")
    var childBindingCode = mutableStateOf("")
    /**
     * Uses the device's default zone id and falls back to America/Chicago only when that id is
     * empty; vipExpiryLabel formats expiry times in whatever zone this holds.
     */
    var timezone = mutableStateOf(TimeZone.getDefault().id.ifEmpty { "America/Chicago" })
    var aiQuota = mutableStateOf(AiQuotaSnapshot())
    var vipCatalog = mutableStateOf(VipCatalog())
    var vipStatus = mutableStateOf(VipStatus())
    var pushPreferences = mutableStateOf(ParentPushPreferences())
        internal set
    var pushPreferencesLoading = mutableStateOf(false)
        internal set
    var pushPreferencesSaving = mutableStateOf(false)
        internal set
    var parentMessages = mutableStateOf<List<PushMessageItem>>(emptyList())
        internal set
    var parentUnreadMessageCount = mutableStateOf(0)
        internal set
    var parentMessagesLoading = mutableStateOf(false)
        internal set
    var userSuggestions = mutableStateOf<List<UserSuggestion>>(emptyList())
        internal set
    var userSuggestionsLoading = mutableStateOf(false)
        internal set
    var userSuggestionSaving = mutableStateOf(false)
        internal set
    var selectedUserSuggestion = mutableStateOf<UserSuggestion?>(null)
        internal set
    var aboutUpdateContent = mutableStateOf(AboutUpdateContent())
        internal set
    var aboutUpdateLoading = mutableStateOf(false)
        internal set
    var notificationPermissionPrompted = mutableStateOf(false)
        internal set
    var loading = mutableStateOf(false)
    var toast = mutableStateOf<String?>(null)
    var error = mutableStateOf<String?>(null)
    var appUpdateState = mutableStateOf<AppUpdateState>(AppUpdateState.Idle)
    /**
     * Starts as a one-entry list that holds only V4ServerDirectory.fallback.
     */
    var availableServers = mutableStateOf(listOf(V4ServerDirectory.fallback))
        internal set
    var serverDirectoryLoading = mutableStateOf(false)
        internal set
    var isDebugPresented = mutableStateOf(false)
    var debugEvents = mutableStateOf<List<DebugEvent>>(emptyList())
    var smsRemaining = mutableStateOf(0)

    /** APP 网络是否在线。 */
    var networkOnline = mutableStateOf(true)

    /** V4 服务是否可达。 */
    var v4ServiceReachable = mutableStateOf(false)

    /** 智能跳绳本地待同步队列中的记录数。 */
    var smartJumpRopePendingRecordCount = mutableStateOf(0)
    var smartJumpRopeDailyTotalCount = mutableStateOf(0)

    var children = mutableStateOf<List<ChildProfile>>(emptyList())
    var childBindingQuota = mutableStateOf(ChildBindingQuota())
    var selectedChild = mutableStateOf(ChildProfile())
    var workspaceTab = mutableStateOf(WorkspaceTab.TODAY)
    var taskFilter = mutableStateOf(TaskFilter.TODAY)
    var taskHistoryDate = mutableStateOf("")
    var taskHistoryApplied = mutableStateOf(false)
    var workspaceToday = mutableStateOf(TodaySummary())
    var workspaceAccounts = mutableStateOf(AccountSnapshot())
    var workspaceFinance = mutableStateOf(FinanceSnapshot.empty)
    var workspaceSavingsTransfers = mutableStateOf<List<SavingsTransferRecord>>(emptyList())
    var workspaceAccountPointChanges = mutableStateOf<List<PointChangeRecord>>(emptyList())
    var workspacePresence = mutableStateOf(PresenceSnapshot())
    var workspaceTasks = mutableStateOf(WorkspaceTasks())
    var workspaceFootprint = mutableStateOf(FootprintSnapshot())
    var workspaceCareer = mutableStateOf(CareerSnapshot())
    var selectedCareerTask = mutableStateOf<CareerItem?>(null)
    var selectedCareerTaskDate = mutableStateOf("")
    var careerTaskRecords = mutableStateOf<JSONObject?>(null)
    var careerTaskRecordsLoading = mutableStateOf(false)
    var workspaceSettings = mutableStateOf(WorkspaceSettings())
    var taskTemplates = mutableStateOf<List<TaskTemplate>>(emptyList())
    var selectedTemplate = mutableStateOf<TaskTemplate?>(null)
    var editingTaskPlan = mutableStateOf<TaskPlan?>(null)

    var childTasks = mutableStateOf<List<ChildTask>>(emptyList())
    var childTaskSummary = mutableStateOf(TodaySummary())
    var childData = mutableStateOf(GrowthData())
    var childWishes = mutableStateOf<List<WishItem>>(emptyList())
    var parentWishes = mutableStateOf<List<WishItem>>(emptyList())
    var childWishOptions = mutableStateOf<List<WishItem>>(emptyList())
    var wishRedemptions = mutableStateOf<List<WishRedemption>>(emptyList())
    var childAccounts = mutableStateOf(AccountSnapshot())
    var childFinance = mutableStateOf(FinanceSnapshot.empty)
    var childSavingsTransfers = mutableStateOf<List<SavingsTransferRecord>>(emptyList())
    var childAccountPointChanges = mutableStateOf<List<PointChangeRecord>>(emptyList())
    var childSettings = mutableStateOf<Map<String, String>>(emptyMap())

    /** 家长与子账户消息的独立缓存。 */
    var parentGuidanceMessages = mutableStateOf<List<GuidanceMessage>>(emptyList())
        internal set
    var childGuidanceMessages = mutableStateOf<List<GuidanceMessage>>(emptyList())
        internal set
    var guidanceRevision = mutableStateOf(0)
        internal set
    var guidanceVisitRevision = mutableStateOf(0)
        internal set
    /**
     * Per-audience bookkeeping: a set of used Int ids and a map from String keys to Int ids. They
     * are plain mutable maps, not Compose state, so changing them does not trigger recomposition;
     * guidanceRevision and guidanceVisitRevision are the observable counters.
     */
    internal val guidanceUsedIds = mutableMapOf<GuidanceAudience, MutableSet<Int>>()
    internal val guidanceLastMessageIds = mutableMapOf<GuidanceAudience, MutableMap<String, Int>>()

    var selectedTask = mutableStateOf<ChildTask?>(null)
    var taskDetail = mutableStateOf<TaskDetail?>(null)
    /** 双语朗读音频是否正在上传。 */
    var bilingualReadingIsUploading = mutableStateOf(false)
        internal set
    /** 当前 AI 数学应用题草稿。 */
    var mathWordDraft = mutableStateOf<MathWordProblemDraft?>(null)
        internal set
    /** 应用题答案是否正在批改。 */
    var mathWordAnswering = mutableStateOf(false)
        internal set
    /** 答案判定提示。 */
    var mathWordAlert = mutableStateOf<String?>(null)
        internal set
    /** 应用题是否正在提交。 */
    var mathWordSubmitting = mutableStateOf(false)
        internal set
    var screenTime = mutableStateOf(DeviceUsageRemote())
    var screenTimeAuthorized = mutableStateOf(false)
    var screenTimeSynced = mutableStateOf(false)
    /** 手机权限状态的刷新版本号。 */
    var phonePermissionsRevision = mutableStateOf(0)
        internal set
    var screenTimeBannerVisible = mutableStateOf(false)
    /**
     * Plain vars rather than Compose state, so reading or writing them never causes recomposition.
     */
    internal var screenTimeBannerSessionStarted = false
    internal var mathWordProblemBackgroundMarked = false

    internal var sessionRestoreAttempted = false
    internal var startupSessionResolved = false
    internal var startupSplashStarted = false
    internal var presenceSessionKey = ""
    internal var presenceCurrentPage = ""

    internal var presenceGeneration = 0
    internal var presenceJob: Job? = null
    internal var screenTimeJob: Job? = null

    /** 双语朗读上传共用的锁。 */
    internal val bilingualReadingUploadMutex = Mutex()
    /** 子账户用时入账锁。 */
    internal val childUsageEntryMutex = Mutex()
    /**
     * Paired with childPageSyncKey; onCleared cancels this Deferred if it is still set.
     */
    internal var childPageSyncTask: Deferred<Boolean>? = null
    internal var childPageSyncKey: String? = null
    /**
     * Private preference store that is separate from smartJumpRopeQueuePrefs below.
     */
    internal val prefs = application.getSharedPreferences(
        "ye_circle_preferences",
        android.content.Context.MODE_PRIVATE
    )
    internal var appUpdateCheckJob: Job? = null
    internal var lastAppUpdateCheckAt = 0L
    internal val smartJumpRopeQueuePrefs = application.getSharedPreferences(
        "ye_circle_smart_jump_rope_queue",
        android.content.Context.MODE_PRIVATE
    )
    /**
     * The image file and its .tmp sibling both sit in the app's private filesDir; the key strings
     * below are used only as preference keys.
     */
    internal val startupAdImageFile = File(application.filesDir, "startup-ad-android.jpg")
    internal val startupAdImageTempFile = File(application.filesDir, "startup-ad-android.jpg.tmp")
    internal val startupAdRevisionKey = "startup_ad.android.revision"
    internal val startupAdEnabledKey = "startup_ad.android.enabled"
    internal val startupAdTitleKey = "startup_ad.android.title"
    internal val startupAdImageUrlKey = "startup_ad.android.image_url"
    internal val appUpdateSkippedDateKey = "app_update.skipped_date"
    internal var networkCallback: ConnectivityManager.NetworkCallback? = null
    internal var networkHealthJob: Job? = null
    internal var smartJumpRopeFlushJob: Job? = null

    /**
     * True when either the VIP status or the AI quota snapshot reports an active flag according to
     * vipFlagIsActive, so a lapse in one source is hidden while the other source is still active.
     */
    val vipIsActive: Boolean
        get() = vipFlagIsActive(vipStatus.value.isVip, vipStatus.value.expiresAt)
            || vipFlagIsActive(aiQuota.value.isVip, aiQuota.value.vipExpiresAt)

    /**
     * Returns null when not VIP; otherwise it returns a label built from the expiry of the first
     * active source, trying vipStatus before aiQuota.
     */
    val vipExpiryLabel: String?
        get() {
            if (!vipIsActive) return null
            // Pairs each source's flag with its expiry string; the second element of the first
            // pair that passes vipFlagIsActive is the one shown.
            val expiry = listOf(
                vipStatus.value.isVip to vipStatus.value.expiresAt,
                aiQuota.value.isVip to aiQuota.value.vipExpiresAt
            ).firstOrNull { (active, value) -> vipFlagIsActive(active, value) }?.second
            // A blank or missing expiry on an active source is shown as long-term validity.
            if (expiry.isNullOrBlank()) return "长期有效"
            // If vipExpiryMillis cannot parse the value, the raw text is trimmed instead: for
            // example, yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm after the T is replaced and
            // only the first 16 characters are kept.
            val millis = vipExpiryMillis(expiry) ?: return expiry.replace('T', ' ').take(16)
            // The pattern uses Locale.US so digits stay ASCII, and the zone is the user's timezone
            // setting rather than the device default.
            return java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).apply {
                timeZone = TimeZone.getTimeZone(timezone.value)
            }.format(java.util.Date(millis))
        }

    /**
     * Templates go through asTemplate and plans through asPlan. pending_review_count is copied as
     * a plain count.
     */
    internal fun parseWorkspaceTasks(content: JSONObject) = WorkspaceTasks(
        templates = content.array("templates").objects().map(JSONObject::asTemplate),
        plans = content.array("plans").objects().map { it.asPlan() },
        pendingReviewCount = content.int("pending_review_count")
    )

    /**
     * Builds a plan from one plan object; the second argument of each string or int call is the
     * default passed for that field.
     */
    internal fun JSONObject.asPlan(): TaskPlan {
        // weekdays and month_days come from the nested schedule object, not from the plan itself.
        // Each array entry goes through optInt, which gives 0 for an entry that is not a number.
        val schedule = obj("schedule")
        // The point defaults are 3 on time, 1 late and -2 missed, and maxCompletions defaults to
        // 1.
        return TaskPlan(
            id = int("id"), name = string("name", "任务"), builtinKind = string("builtin_kind"),
            icon = string("icon", "任"), category = string("category", "—"),
            cycle = string("cycle", "daily"), startDate = string("start_date"),
            startTime = string("start_time", "08:00"),
            timeoutTime = string("timeout_time", "20:00"),
            weekdays = schedule.array("weekdays").let { array ->
                List(array.length()) { array.optInt(it) }
            },
            monthDays = schedule.array("month_days").let { array ->
                List(array.length()) { array.optInt(it) }
            },
            onTimePoints = int("on_time_points", 3),
            latePoints = int("late_points", 1),
            missedPoints = int("missed_points", -2),
            maxCompletions = int("max_completions", 1),
            config = obj("config"),
            pianoAccount = obj("piano_account")
        )
    }

    /**
     * Builds a career summary from the server's career object; the local parse function is the one
     * mapping used for items, the next milestone and every day's items.
     */
    internal fun parseCareer(item: JSONObject): CareerSnapshot {
        // CareerItem is built positionally with 13 values, so the order of these keys must match
        // the constructor's parameter order.
        fun parse(entry: JSONObject) = CareerItem(
            entry.int("template_id"), entry.string("name", "任务"), entry.string("category", "—"),
            entry.int("completed_count"), entry.int("record_count"), entry.int("duration_minutes"),
            entry.int("attempted_count"), entry.int("not_completed_count"), entry.int("missed_count"),
            entry.int("pending_review_count"), entry.int("in_progress_count"), entry.int("not_started_count"),
            entry.int("points_total")
        )
        // nextMilestone uses optJSONObject, so an absent or non-object next_milestone gives null.
        // Each key of daily_items is taken as a date and mapped to that date's parsed item list.
        return CareerSnapshot(
            completedTotal = item.int("completed_total"),
            plannedTotal = item.int("planned_total"),
            items = item.array("items").objects().map(::parse),
            nextMilestone = item.optJSONObject("next_milestone")?.let(::parse),
            attemptedTotal = item.int("attempted_total"),
            notCompletedTotal = item.int("not_completed_total"),
            missedTotal = item.int("missed_total"),
            pendingReviewTotal = item.int("pending_review_total"),
            inProgressTotal = item.int("in_progress_total"),
            notStartedTotal = item.int("not_started_total"),
            completionPeriods = parseCompletionPeriods(item.obj("completion_periods")),
            dailyItemsByDate = item.obj("daily_items").let { raw ->
                raw.keys().asSequence().associateWith { date ->
                    raw.array(date).objects().map(::parse)
                }
            }
        )
    }

    /**
     * Maps every key of the periods object to a snapshot. A period with no period or label field
     * takes the key itself for both.
     */
    internal fun parseCompletionPeriods(rawPeriods: JSONObject): Map<String, CompletionPeriodSnapshot> =
        rawPeriods.keys().asSequence().associateWith { key ->
            val period = rawPeriods.obj(key)
            // Each bucket's id defaults to its date, and its label defaults to the date's last two
            // characters, so a date ending in -09 gets the label 09.
            CompletionPeriodSnapshot(
                period = period.string("period", key), label = period.string("label", key),
                startDate = period.string("start_date"), endDate = period.string("end_date"),
                total = period.int("total"), completed = period.int("completed"),
                rate = period.int("rate"),
                buckets = period.array("buckets").objects().map { bucket ->
                    val date = bucket.string("date")
                    CompletionDay(
                        id = bucket.string("id", date), date = date,
                        total = bucket.int("total"),
                        completed = bucket.int("completed"), rate = bucket.int("rate"),
                        label = bucket.string("label", date.takeLast(2)),
                        points = bucket.int("points"),
                        minutes = bucket.int("minutes")
                    )
                },
                points = period.int("points"), minutes = period.int("minutes")
            )
        }

    /**
     * Task display data mostly comes from the nested snapshot object, while id, date, status,
     * awarded points and completion time come from the instance itself.
     */
    internal fun JSONObject.asTask(): ChildTask {
        val template = obj("snapshot")
        val name = template.string("name", "任务")
        // Each condition is rendered as metric, operator and value, with >= when the operator is
        // missing; several conditions are joined with " · ", for example "count >= 100 · minutes
        // >= 10". An empty list yields the unset-condition text.
        val conditions = template.array("conditions").objects().joinToString(" · ") {
            "${it.string("metric")} ${it.string("operator", ">=")} ${it.string("value")}"
        }.ifEmpty { "完成条件未设置" }
        // The icon falls back to the first character of the name. Each point value is read from
        // the instance first, then from the snapshot, then from the literals 3, 1 and -2.
        return ChildTask(
            id = int("id"), icon = template.string("icon", name.take(1)), title = name,
            builtinKind = template.string("builtin_kind"),
            category = template.string("category", "内置任务流程"),
            condition = conditions, date = string("task_date"),
            status = string("status", "not_started"), points = int("points_awarded"),
            onTimePoints = int("on_time_points", template.int("on_time_points", 3)),
            latePoints = int("late_points", template.int("late_points", 1)),
            missedPoints = int("missed_points", template.int("missed_points", -2)),
            // 只有服务端明确返回成功次数时才设置，否则保持 null。
            successCount = if (has("success_count")) int("success_count") else null,
            timeoutTime = template.string("timeout_time").takeIf(String::isNotBlank),
            completedAt = string("completed_at").takeIf(String::isNotBlank)
        )
    }

    /**
     * The session comes from the kind-specific payload, while instance is always read from the
     * top-level data.
     */
    internal fun taskDetail(task: ChildTask, data: JSONObject): TaskDetail {
        val config = taskPayload(task.builtinKind, data)
        return TaskDetail(task.id, task.status, task.builtinKind, config.obj("session"), config, data.obj("instance"))
    }

    /**
     * Picks the sub-object that holds a builtin kind's configuration; an unknown kind returns data
     * unchanged.
     */
    internal fun taskPayload(kind: String, data: JSONObject): JSONObject = when (kind) {
        "builtin_jump_rope" -> data.obj("jump_rope")
        "builtin_smart_jump_rope" -> data.obj("smart_jump_rope")
        "builtin_piano_practice" -> data.obj("piano")
        "builtin_room_tidy" -> data.obj("room")
        "builtin_new_element" -> data.obj("new_element")
        "builtin_math_word_problem" -> data.obj("math_word_problem")
        "builtin_math_quiz" -> data.obj("math_quiz")
        "builtin_arm_exerciser" -> data.obj("arm_exerciser")
        "builtin_handwriting_neatness" -> data.obj("handwriting_neatness")
        "builtin_element_match" -> data.obj("element_match")
        "builtin_poetry_study" -> data.obj("poetry")
        "builtin_bilingual_reading" -> when {
            // If the response already has any of these bilingual reading keys at the top level,
            // the whole object is used as the payload; otherwise the nested bilingual_reading
            // object is used.
            data.has("reading_config") || data.has("state") || data.has("segments") || data.has("questions") -> data
            else -> data.obj("bilingual_reading")
        }
        "builtin_toothbrushing" -> data.obj("toothbrushing")
        else -> data
    }

    internal var pendingAppUpdateFile: File? = null

    internal var syncJob: Job? = null

    internal var loginDraftSaveJob: Job? = null

    /**
     * Integer counters and an in-flight flag kept as plain fields, so they are not observed by
     * Compose.
     */
    internal var taskOpenGeneration = 0
    internal var childTaskRequestGeneration = 0
    internal var poetrySubmissionInFlight = false

    /**
     * Kotlin runs initializers in source order, so this block sees every property declared above
     * it. The properties declared after it, from imageSubmitting onward, are not yet initialized
     * while it runs.
     */
    init {
        restoreSavedLoginForm()
        loadServerDirectory()
        startStartupSplash()
        // 启动时统计本地待同步的智能跳绳记录数。
        val batches = readPendingSmartJumpRopeBatches()
        // Sums the records arrays across queued batches, counting a missing batch object or
        // records array as 0; for example, batches holding 2 and 1 records plus one non-object
        // entry give 3.
        smartJumpRopePendingRecordCount.value = (0 until batches.length()).sumOf { index ->
            batches.optJSONObject(index)?.optJSONArray("records")?.length() ?: 0
        }
        startNetworkMonitoring()
    }

    /**
     * Submission flags and the pending image are val holders whose value is replaced, never the
     * holder itself.
     */
    val imageSubmitting = mutableStateOf(false)
    val pendingTaskImage = mutableStateOf<JSONObject?>(null)
    val mathAnswerSubmitting = mutableStateOf(false)
    val elementMatchSubmitting = mutableStateOf(false)
    val newElementSubmitting = mutableStateOf(false)

    internal fun parseGrowth(data: JSONObject): GrowthData {
        fun parseCareerItem(entry: JSONObject) = CareerItem(
            entry.int("template_id"), entry.string("name", "任务"), entry.string("category", "—"),
            entry.int("completed_count"), entry.int("record_count"), entry.int("duration_minutes"),
            entry.int("attempted_count"), entry.int("not_completed_count"), entry.int("missed_count"),
            entry.int("pending_review_count"), entry.int("in_progress_count"), entry.int("not_started_count"),
            entry.int("points_total")
        )
        // An empty dimensions array falls back to the defaults of a fresh GrowthData, and a
        // dimension with no score is given 80.
        val dimensions = data.obj("balanced_growth").array("dimensions").objects().map {
            GrowthDimension(it.string("name"), it.int("score", 80))
        }.ifEmpty { GrowthData().dimensions }
        val completion = data.obj("task_completion")
        val periods = parseCompletionPeriods(completion.obj("periods"))
        // Prefers the week period's buckets from completion_periods; only when that period is
        // absent does it parse the weekly array.
        val weekly = periods["week"]?.buckets ?: completion.array("weekly").objects().map { bucket ->
            val date = bucket.string("date")
            CompletionDay(
                id = bucket.string("id", date), date = date,
                total = bucket.int("total"),
                completed = bucket.int("completed"), rate = bucket.int("rate"),
                label = bucket.string("label", date.takeLast(2)),
                points = bucket.int("points"),
                minutes = bucket.int("minutes")
            )
        }
        // Presence is parsed against the currently selected child's sleep period, so the result
        // depends on which child is selected at call time.
        val presence = data.obj("access_records").asPresence(selectedChild.value.sleepPeriod)
        // When career is empty or missing, totals are summed from the lifetime items: two items
        // with completed counts 3 and 5 give completedTotal 8, and plannedTotal sums record counts
        // the same way.
        val lifetime = data.array("lifetime").objects().map(::parseCareerItem)
        // 没有 career 摘要时，由 lifetime 条目汇总出生涯数据。
        val career = data.obj("career").takeIf { it.length() > 0 }?.let { parseCareer(it) } ?: CareerSnapshot(
            completedTotal = lifetime.sumOf { it.completedCount },
            plannedTotal = lifetime.sumOf { it.recordCount },
            items = lifetime,
            nextMilestone = data.obj("next_milestone").takeIf { it.length() > 0 }?.let(::parseCareerItem),
            attemptedTotal = lifetime.sumOf { it.attemptedCount },
            notCompletedTotal = lifetime.sumOf { it.notCompletedCount },
            missedTotal = lifetime.sumOf { it.missedCount },
            completionPeriods = periods
        )
        // GrowthData is positional; weeklyActiveMinutes fills both of its minute slots. The
        // footprint snapshot wraps the current screenTime value instead of anything from data.
        return GrowthData(
            data.int("streak_days"), completion.int("rate"), completion.int("completed"), completion.int("total"),
            presence.weeklyActiveMinutes, presence.weeklyActiveMinutes, weekly, dimensions, career,
            FootprintSnapshot(deviceUsage = screenTime.value), presence, periods
        )
    }

    /**
     * Points fall back to target_points. The remaining count falls back to frequency_count, and
     * can_redeem falls back to the selected flag.
     */
    internal fun parseWish(item: JSONObject) = WishItem(
        item.int("id"), item.string("title", "未命名愿望"), item.string("description"),
        item.double("points", item.double("target_points")),
        item.string("frequency_unit", "daily"), item.int("frequency_count", 1),
        item.int("period_redeemed_count"),
        item.int("period_remaining_count", item.int("frequency_count", 1)),
        item.bool("can_redeem", item.bool("selected", false)),
        item.string("status", "active"), item.bool("selected", false)
    )

    /**
     * Cancels the listed jobs before the ViewModel goes away; super.onCleared runs last.
     */
    override fun onCleared() {
        networkHealthJob?.cancel()
        presenceJob?.cancel()
        screenTimeJob?.cancel()
        childPageSyncTask?.cancel()
        appUpdateCheckJob?.cancel()
        networkCallback?.let { callback ->
            val manager = getApplication<Application>()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // runCatching discards any exception from unregistering, so the callback field is
            // still cleared on the next line.
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        super.onCleared()
    }
}
