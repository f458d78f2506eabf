/*
 * Renders a screen listing each execution record of one selected career task on one date, built
 * from the JSON response held in AppViewModel. CareerTaskRecordsScreen picks one of four states:
 * records, loading, failed read, or nothing selected. It hands each record to
 * CareerTaskRecordCard, which shows status, points and times, then parameter, result, session and
 * task-specific payload sections. Generic JSON is flattened to label/value pairs by
 * careerScalarFields, careerArraySections and careerDictionarySummary, and careerFieldLabel and
 * careerDisplayValueLabels turn raw keys and values into Chinese text. Every timestamp goes
 * through careerRecordTimestamp in the time zone taken from the response.
 */
package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

@Composable
fun CareerTaskRecordsScreen(model: AppViewModel) {
    // Both values are read from view model state during composition, so the screen recomposes when
    // the selection or the loaded response changes.
    val item = model.selectedCareerTask.value
    val response = model.careerTaskRecords.value
    // With no response yet, the safe call yields an empty template, so the header icon comes from
    // the task name's first character, or "记" when no task is chosen either.
    val template = response?.obj("template") ?: JSONObject()
    val title = item?.name ?: "任务记录"
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(8.dp))
        PageHeader(
            title = title,
            eyebrow = "CAREER · TASK RECORDS",
            icon = template.string("icon", item?.name?.take(1) ?: "记"),
            subtitle = model.currentTime(),
            onBack = { model.closeCareerTaskRecords() }
        )
        // Branch order matters here. A loaded response wins even while a reload is flagged as
        // loading, and the spinner shows only when nothing is loaded. A selected task with neither
        // data nor loading is treated as a failed read and gets a retry button.
        when {
            item != null && response != null -> {
                val records = response.array("records").objects()
                // Date and time zone are read from the response, with the view model's selected
                // date and the child's time zone passed as the second argument; the resulting time
                // zone string is reused for every timestamp on the screen.
                val selectedDate = response.string("date", model.selectedCareerTaskDate.value)
                val timezone = response.string("timezone", model.selectedChild.value.timezone)
                YeCard(Modifier.padding(bottom = 16.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        CareerIconBadge(template.string("icon", item.name.take(1)))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(
                                "SELECTED DATE",
                                color = yeMuted,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.3.sp
                            )
                            Text(
                                selectedDate,
                                color = yeInk,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 3.dp)
                            )
                            Text(
                                "${item.category} · $timezone",
                                color = yeMuted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 3.dp)
                            )
                        }
                        // The header count prefers the response's record_count, while the section
                        // title below counts the parsed records, so the two can differ when the
                        // server's count disagrees with the array.
                        Text(
                            "${response.int("record_count", records.size)} 次",
                            color = yeBrandDeep,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        "每次执行保留任务参数、开始结束时间、完成状态和实际分析结果。",
                        color = yeMuted,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.padding(top = 11.dp)
                    )
                }
                if (records.isEmpty()) {
                    EmptyCard("—   这一天没有该任务的执行记录")
                } else {
                    SectionTitle("EXECUTION RECORDS", "当日执行记录", "${records.size} 次")
                    // Each card gets its zero-based position for numbering and the child id from
                    // the response, which goes into the image paths built for uploaded photos.
                    records.forEachIndexed { index, record ->
                        CareerTaskRecordCard(
                            record = record,
                            index = index,
                            childId = response.int("child_id", model.selectedChild.value.id),
                            timezone = timezone,
                            model = model
                        )
                    }
                }
                Text(
                    "按孩子时区查看当天每次任务的执行时间、完成情况、任务结果与评分。",
                    color = yeMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 12.dp, bottom = 10.dp)
                )
            }
            model.careerTaskRecordsLoading.value -> {
                YeCard { CircularProgressIndicator(color = yeBrandDeep, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) }
            }
            item != null -> {
                YeCard {
                    Column(Modifier.fillMaxWidth()) {
                        Text("暂时无法读取任务记录", color = yeInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("请检查网络后重试；已选择的任务和日期会保留。", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 7.dp))
                        Text(
                            "重新读取记录",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(yeBrandDeep)
                                .clickable { model.openCareerTaskRecords(item, model.selectedCareerTaskDate.value) }
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        )
                    }
                }
            }
            else -> EmptyCard("请选择一个任务查看执行记录")
        }
    }
}

/**
 * Draws one execution record: status and points from its instance, start and end times, duration,
 * then optional parameter, result, session and payload sections, each left out when it has nothing
 * to show.
 */
@Composable
private fun CareerTaskRecordCard(
    record: JSONObject,
    index: Int,
    childId: Int,
    timezone: String,
    model: AppViewModel
) {
    val instance = record.obj("instance")
    val snapshot = instance.obj("snapshot")
    val result = instance.obj("result")
    // "not_started" is passed as the fallback; it is not a listed status, so careerTaskStatusLabel
    // shows it as "未开始" and careerTaskStatusColor as plain ink.
    val status = instance.string("status", "not_started")
    // The instance id becomes part of each uploaded image's request path in
    // CareerImageEvidenceSection.
    val instanceId = instance.int("id")
    YeCard(Modifier.padding(bottom = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Records are numbered from 1 in the order the response lists them.
                Text("RECORD ${index + 1}", color = yeMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Text(
                    careerTaskStatusLabel(status),
                    color = careerTaskStatusColor(status),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
            Text(
                "${instance.int("points_awarded")} 积分",
                color = yeBrandDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(yeLayer, RoundedCornerShape(18.dp))
                    .padding(horizontal = 9.dp, vertical = 6.dp)
            )
        }
        Column(Modifier.fillMaxWidth().padding(top = 11.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("开始", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
                Text(
                    careerRecordTimestamp(instance.string("started_at"), timezone),
                    color = yeInk,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("结束", color = yeMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
                Text(
                    careerRecordTimestamp(instance.string("completed_at"), timezone),
                    color = yeInk,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.weight(1f)
                )
            }
            Text(
                "用时 ${instance.int("duration_minutes")} 分钟",
                color = yeBrandDeep,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(yeLayer)
                    .padding(horizontal = 9.dp, vertical = 5.dp)
            )
        }
        // Parameters come from the instance snapshot. The result group uses the instance's result
        // object, and careerScalarFields leaves out its nested objects and skipped array keys.
        val parameters = careerRecordParameterFields(snapshot)
        if (parameters.isNotEmpty()) {
            CareerRecordFieldGroup("任务参数", parameters)
        }
        careerScalarFields(result).takeIf { it.isNotEmpty() }?.let { fields ->
            CareerRecordFieldGroup("任务结果", fields)
        }
        // Sessions are read from the record itself, not from its instance, and each one becomes
        // its own numbered group.
        val sessions = record.array("sessions").objects()
        if (sessions.isNotEmpty()) {
            CareerSessionDetails(sessions, timezone)
        }
        // The whole record is passed as the snapshot argument, not the instance snapshot, so
        // payload keys such as "room" or "math_quiz" are looked up at the record's top level.
        CareerTaskPayloadView(record, childId, instanceId, timezone, model)
    }
}

@Composable
private fun CareerRecordFieldGroup(title: String, fields: List<Pair<String, String>>) {
    // Nothing is drawn for an empty list, so callers such as CareerSessionDetails can pass
    // filtered lists without checking them first.
    if (fields.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(yeLayer)
            .padding(11.dp)
    ) {
        Text(title, color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        fields.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.Top) {
                // A fixed 104 dp label column keeps the values of all rows aligned, while the
                // value takes the remaining width and wraps.
                Text(label, color = yeMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp, modifier = Modifier.width(104.dp))
                Text(value, color = yeInk, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun CareerSessionDetails(sessions: List<JSONObject>, timezone: String) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text("执行与答题会话", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        sessions.forEachIndexed { index, session ->
            val live = session.obj("evidence").obj("state")
            val fields = buildList {
                add("状态" to careerTaskStatusLabel(session.string("status")))
                add("开始" to careerRecordTimestamp(session.string("started_at"), timezone))
                add("结束" to careerRecordTimestamp(session.string("completed_at"), timezone))
                addAll(careerScalarFields(session.obj("result")))
                addAll(careerScalarFields(live))
            }.filter { it.second.isNotBlank() && it.second != "—" }
            CareerRecordFieldGroup("会话 ${index + 1}", fields)
        }
    }
}

@Composable
private fun CareerTaskPayloadView(
    snapshot: JSONObject,
    childId: Int,
    instanceId: Int,
    timezone: String,
    model: AppViewModel
) {
    // Photo-evidence kinds are checked in list order, and only the first one present and not JSON
    // null is shown. For example, a record carrying both "room" and "toothbrushing" renders only
    // the room photos.
    val imageKind = listOf("room", "toothbrushing", "jump_rope", "arm_exerciser", "handwriting_neatness")
        .firstOrNull { snapshot.has(it) && !snapshot.isNull(it) }
    if (imageKind != null) {
        CareerImageEvidenceSection(
            payload = snapshot.obj(imageKind),
            kind = imageKind,
            childId = childId,
            instanceId = instanceId,
            timezone = timezone,
            model = model
        )
        // Returning here means a record with an image kind never also shows a generic task
        // section.
        return
    }
    val genericKey = listOf(
        "bilingual_reading", "math_quiz", "math_word_problem", "poetry", "piano", "smart_jump_rope"
    ).firstOrNull { snapshot.has(it) && !snapshot.isNull(it) }
    // When neither list matches, no payload section is rendered.
    if (genericKey != null) CareerGenericTaskSection(careerPayloadTitle(genericKey), snapshot.obj(genericKey))
}

@Composable
private fun CareerImageEvidenceSection(
    payload: JSONObject,
    kind: String,
    childId: Int,
    instanceId: Int,
    timezone: String,
    model: AppViewModel
) {
    // Each upload is drawn as a bordered card. The progress group after the list is shown whether
    // or not there are uploads.
    val uploads = payload.array("uploads").objects()
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text("照片与 AI 分析", color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (uploads.isEmpty()) {
            Text("暂无照片分析记录", color = yeMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 7.dp))
        } else {
            uploads.forEachIndexed { index, upload ->
                val imageId = upload.int("id")
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(yePaper)
                        .border(1.dp, yeBorder, RoundedCornerShape(14.dp))
                        .padding(10.dp)
                ) {
                    TaskRecordImage(
                        api = model.api,
                        path = "/parent/children/$childId/career/tasks/$instanceId/images/$imageId?kind=$kind",
                        hasImage = upload.bool("has_image"),
                        imageExpired = upload.bool("image_expired"),
                        modifier = Modifier.fillMaxWidth().height(210.dp),
                        compact = false
                    )
                    // Photos are numbered from 1 in upload order, followed by the upload's status
                    // label and its creation time in the child's time zone.
                    Text(
                        "第 ${index + 1} 张 · ${careerTaskStatusLabel(upload.string("status"))} · ${careerRecordTimestamp(upload.string("created_at"), timezone)}",
                        color = yeMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    careerScalarFields(upload.obj("result")).takeIf { it.isNotEmpty() }?.let {
                        CareerRecordFieldGroup("AI 反馈与评价", it)
                    }
                    // An upload's error message is shown only when it is non-blank, in the action
                    // colour beneath the AI feedback.
                    upload.string("error_message").takeIf(String::isNotBlank)?.let {
                        Text(it, color = yeAction, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
        careerScalarFields(payload.obj("progress")).takeIf { it.isNotEmpty() }?.let {
            CareerRecordFieldGroup("任务进度", it)
        }
    }
}

@Composable
private fun CareerGenericTaskSection(title: String, payload: JSONObject) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text(title, color = yeBrandDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The payload's scalar fields form one "详细结果" group. Its array-valued keys are excluded
        // there by the default skip set and appear instead as separate sections built by
        // careerArraySections.
        careerScalarFields(payload).takeIf { it.isNotEmpty() }?.let {
            CareerRecordFieldGroup("详细结果", it)
        }
        careerArraySections(payload).forEach { (label, fields) ->
            CareerRecordFieldGroup(label, fields)
        }
    }
}

/**
 * Any status not listed, including blank or unknown values, shows as "未开始". "recognized" and
 * "failed" read as careerDisplayValueLabels labels them.
 */
internal fun careerTaskStatusLabel(raw: String): String = when (raw.lowercase()) {
    "active", "in_progress", "processing" -> "进行中"
    "completed", "passed" -> "已完成"
    "pending_review" -> "待复核"
    "recognized" -> "已识别"
    "failed" -> "未通过"
    "missed" -> "已错过"
    "cancelled" -> "已取消"
    else -> "未开始"
}

/**
 * Only outcome statuses are coloured. Completed or passed get the brand colour and missed or
 * cancelled the action colour; everything else stays ink, including in-progress and failed.
 */
private fun careerTaskStatusColor(raw: String): Color = when (raw.lowercase()) {
    "completed", "passed" -> yeBrandDeep
    "missed", "cancelled" -> yeAction
    else -> yeInk
}

/**
 * Maps each generic payload key tried in CareerTaskPayloadView to the heading of its section.
 */
private fun careerPayloadTitle(kind: String): String = when (kind) {
    "bilingual_reading" -> "朗读与答题记录"
    "poetry" -> "诗词朗读与释义记录"
    "piano" -> "练琴同步记录"
    "math_quiz" -> "数学答题记录"
    "math_word_problem" -> "数学应用题记录"
    "smart_jump_rope" -> "智能跳绳硬件记录"
    else -> "任务详细记录"
}

private fun careerRecordTimestamp(value: String, timezone: String): String {
    // Blank timestamps show as "—", which CareerSessionDetails later filters out.
    if (value.isBlank()) return "—"
    // A blank zone name falls back to America/Chicago. java.util.TimeZone.getTimeZone returns GMT
    // for an ID it does not recognise, so a malformed zone formats in GMT instead of failing.
    return formatV4Timestamp(value, TimeZone.getTimeZone(timezone.ifBlank { "America/Chicago" }))
}

/**
 * Flattens one JSON object into label/value rows. Skipped keys are dropped, the rest are sorted by
 * raw key, and careerScalar turns each value into text; nested objects and blank values are
 * discarded. For example, {"score": 85, "passed": true, "ai": {}} yields "passed" to "是" and then
 * "得分" to "85": "ai" is skipped, and sorting uses the keys, not the labels. The default skip set
 * lists keys shown elsewhere as array sections, uploads, progress or config.
 */
private fun careerScalarFields(
    value: JSONObject,
    skipped: Set<String> = setOf(
        "ai", "questions", "segments", "answers", "results", "records", "smart_jump_rope_records",
        "exam", "uploads", "progress", "config"
    )
): List<Pair<String, String>> = value.keys().asSequence()
    .filterNot(skipped::contains)
    .sorted()
    .mapNotNull { key ->
        careerScalar(value.opt(key))?.takeIf(String::isNotBlank)?.let {
            // The value lookup uses the raw key, so "cycle" with "Weekly" becomes "每周", while
            // unmatched values keep their original case.
            careerFieldLabel(key) to careerDisplayValue(key, it)
        }
    }
    .toList()

// Only the known parameter keys are shown: first from the snapshot itself, then any missing ones from its config.
private fun careerRecordParameterFields(snapshot: JSONObject): List<Pair<String, String>> {
    // Passing every non-parameter key as the skip set turns careerScalarFields into an allow-list
    // over these keys.
    val parameterKeys = setOf(
        "start_time", "timeout_time", "cycle", "max_completions", "on_time_points", "late_points",
        "missed_points", "passing_score", "question_count", "reading_minutes", "target_count",
        "target_duration_minutes", "target_duration_seconds", "condition_mode", "count_target",
        "duration_target_seconds", "study_seconds", "exam_count"
    )
    val direct = careerScalarFields(snapshot, skipped = snapshot.keys().asSequence().filterNot(parameterKeys::contains).toSet())
    val config = snapshot.obj("config")
    val copied = careerScalarFields(config, skipped = config.keys().asSequence().filterNot(parameterKeys::contains).toSet())
    // De-duplication compares labels, not keys, and several keys share a label: "count_target" and
    // "target_count" both read "目标次数". If the snapshot has target_count and the config has
    // count_target, the config row is dropped. Within one source, sorting puts count_target first,
    // so distinctBy keeps it over target_count.
    return (direct + copied.filter { item -> direct.none { it.first == item.first } }).distinctBy { it.first }
}

/**
 * Builds one labelled section for each non-empty array key, in fixed order, and summarises each
 * element as "第 n 项". Numbering follows the element's position in the array, so an element that
 * summarises to blank leaves a gap: ["a", null, {"score": 5}] gives items 1 and 3, the latter
 * "得分：5".
 */
private fun careerArraySections(payload: JSONObject): List<Pair<String, List<Pair<String, String>>>> {
    return listOf("questions", "segments", "answers", "results", "records", "smart_jump_rope_records", "exam")
        .mapNotNull { key ->
            val array = payload.array(key)
            if (array.length() == 0) return@mapNotNull null
            val fields = (0 until array.length()).mapNotNull { index ->
                val item = array.opt(index)
                // Elements that are neither scalars nor objects, such as JSON null, are summarised
                // through an empty object, which produces a blank string that is then dropped.
                val summary = careerScalar(item)
                    ?: careerDictionarySummary(item as? JSONObject ?: JSONObject())
                summary.takeIf(String::isNotBlank)?.let { "第 ${index + 1} 项" to it }
            }
            // An array whose elements all summarise to blank yields no section at all.
            if (fields.isEmpty()) null else careerFieldLabel(key) to fields
        }
}

/**
 * Turns a JSON value into display text. Strings pass through, booleans become "是" or "否" and
 * numbers use toString. Arrays are joined with "、" after recursively dropping blank or non-scalar
 * items, so [1, true, "", {}] gives "1、是". An array with nothing left, a nested object or JSON
 * null gives null, which callers skip.
 */
private fun careerScalar(value: Any?): String? = when (value) {
    is String -> value
    is Boolean -> if (value) "是" else "否"
    is Number -> value.toString()
    is JSONArray -> (0 until value.length())
        .mapNotNull { careerScalar(value.opt(it))?.takeIf(String::isNotBlank) }
        .joinToString("、")
        .takeIf(String::isNotBlank)
    else -> null
}

/**
 * Only the lookup key is lowercased. For example, ("status", "MISSED") maps to "未完成", whereas
 * careerTaskStatusLabel maps the same status to "已错过".
 */
private fun careerDisplayValue(key: String, raw: String): String =
    careerDisplayValueLabels["$key:${raw.lowercase()}"] ?: raw

/**
 * Summarises an object element as "label：value" pairs joined with " · " in sorted key order,
 * dropping nested objects and blank values. {"score": 90, "correct": true} becomes "答题结果：是 ·
 * 得分：90".
 */
private fun careerDictionarySummary(value: JSONObject): String =
    value.keys().asSequence()
        .sorted()
        .mapNotNull { key ->
            careerScalar(value.opt(key))?.let { careerDisplayValue(key, it) }
                ?.takeIf(String::isNotBlank)
                ?.let { "${careerFieldLabel(key)}：$it" }
        }
        .joinToString(" · ")

/**
 * Translates known keys to Chinese labels, and several keys share a label, such as start_time and
 * started_at, or timeout_time, completed_at and end_time. Any other key is shown with underscores
 * replaced by spaces, so "bonus_points" reads "bonus points".
 */
private fun careerFieldLabel(key: String): String = when (key) {
    "target_keys" -> "目标按键次数"
    "duration_target_seconds" -> "目标时长（秒）"
    "error_message" -> "错误信息"
    "question_count" -> "题目数量"
    "questions" -> "题目记录"
    "max_completions" -> "最多完成次数"
    "transcript" -> "识别文字"
    "description" -> "AI 说明"
    "key_count" -> "按键次数"
    "start_time" -> "开始时间"
    "started_at" -> "开始时间"
    "suggestions" -> "改进建议"
    "target_duration_minutes" -> "目标时长（分钟）"
    "answer" -> "答案"
    "completed" -> "是否完成"
    "failed" -> "是否失败"
    "question" -> "题目"
    "main_issues" -> "主要问题"
    "status" -> "状态"
    "answers" -> "答题记录"
    "stability_target" -> "目标稳定性"
    "missed_points" -> "未完成积分"
    "weekly" -> "每周"
    "average_stability" -> "平均稳定性"
    "practice_minutes" -> "练习时长（分钟）"
    "target_duration_seconds" -> "目标时长（秒）"
    "smart_jump_rope_records" -> "跳绳设备记录"
    "completed_at" -> "结束时间"
    "total_count" -> "累计次数"
    "condition_mode" -> "完成条件"
    "late_points" -> "超时积分"
    "target_count" -> "目标次数"
    "average_score" -> "平均分数"
    "correct_count" -> "答对数量"
    "feedback" -> "AI 反馈"
    "reading_minutes" -> "阅读时长（分钟）"
    "day" -> "每日"
    "exam" -> "考试记录"
    "week" -> "每周"
    "count" -> "次数"
    "cycle" -> "执行周期"
    "daily" -> "每日"
    "month" -> "每月"
    "score" -> "得分"
    "points_awarded" -> "获得积分"
    "timeout_time" -> "结束时间"
    "recognized" -> "识别结果"
    "duration_minutes" -> "用时（分钟）"
    "latest_score" -> "本次得分"
    "study_seconds" -> "学习时长（秒）"
    "confidence" -> "可信度"
    "evaluation" -> "评价"
    "meaning" -> "释义"
    "correct" -> "答题结果"
    "segments" -> "分段记录"
    "records" -> "执行记录"
    "passing_score" -> "通过分数"
    "monthly" -> "每月"
    "max_rounds" -> "最多轮数"
    "best_score" -> "最佳分数"
    "duration_seconds" -> "时长（秒）"
    "chunk_seconds" -> "每段时长（秒）"
    "meaning_score" -> "释义分"
    "count_target" -> "目标次数"
    "criteria_completed" -> "是否达到完成条件"
    "end_time" -> "结束时间"
    "exam_count" -> "考试篇数"
    "answered_count" -> "已答题数"
    "on_time_points" -> "按时积分"
    "reading_score" -> "朗读分"
    "latest_status" -> "本次状态"
    "total_duration_seconds" -> "累计时长（秒）"
    "score_met" -> "是否达到评分目标"
    else -> key.replace('_', ' ')
}

// Keyed by "field:lowercased value".
private val careerDisplayValueLabels = mapOf(
    "cycle:daily" to "每日",
    "cycle:day" to "每日",
    "cycle:weekly" to "每周",
    "cycle:week" to "每周",
    "cycle:monthly" to "每月",
    "cycle:month" to "每月",
    "condition_mode:count" to "达到目标次数",
    "condition_mode:duration" to "达到目标时长",
    "condition_mode:count_and_duration" to "次数与时长均达标",
    "status:completed" to "已完成",
    "latest_status:completed" to "已完成",
    "status:in_progress" to "进行中",
    "latest_status:in_progress" to "进行中",
    "status:pending_review" to "待复核",
    "latest_status:pending_review" to "待复核",
    "status:recognized" to "已识别",
    "latest_status:recognized" to "已识别",
    "status:failed" to "未通过",
    "latest_status:failed" to "未通过",
    "status:missed" to "未完成",
    "latest_status:missed" to "未完成"
)
