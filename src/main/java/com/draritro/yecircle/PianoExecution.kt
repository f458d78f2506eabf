/*
 * Renders the child's daily piano practice screen from a task's JSON payload. PianoExecution finds
 * the piano data, its state, the executor config and the account, trying a second nesting for each
 * when the first is empty. It turns the chosen metric ids into paired metric cards and uses
 * pianoRecords to build the list of synced sessions. It then shows either a disabled finish
 * control with a way back, or a sync button. It reads the loading flag, timezone and selected task
 * from AppViewModel, and writes its route.
 */
package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PianoExecution(app: AppViewModel, detail: TaskDetail) {
    // An absent or empty "piano" object makes the whole payload act as the piano block, so both
    // wrapped and flat payloads render.
    val piano = detail.payload.obj("piano").takeIf { it.length() > 0 }
        ?: detail.payload
    val state = piano.obj("state")
    // Executor settings are taken from runtime.executor_config when that is non-empty, otherwise
    // from a top-level executor_config.
    val executor = piano.obj("runtime").obj("executor_config").takeIf { it.length() > 0 }
        ?: piano.obj("executor_config")
    // The account comes from piano_account directly, or from session.piano_account when the direct
    // object is empty.
    val account = piano.obj("piano_account").takeIf { it.length() > 0 }
        ?: piano.obj("session").obj("piano_account")
    // Three-step fallback: the state's list, then the executor's list, then all three defaults.
    // stringValues drops blank entries, so a list such as ["", " "] counts as empty and falls
    // through. The final default means the list always has at least one entry.
    val selectedMetrics = state.array("selected_metrics").stringValues()
        .ifEmpty { executor.array("selected_metrics").stringValues() }
        .ifEmpty { listOf("duration", "key_count", "stability") }
    val records = pianoRecords(piano)
    // Either the state flag or a session status of "completed" marks the practice as done.
    val completed = state.bool("completed") ||
        piano.obj("session").string("status") == "completed"
    val selectedTask = app.selectedTask.value
    // The status is computed in the timezone held by the view model. Without a selected task it
    // shows IN_PROGRESS.
    val displayStatus = selectedTask
        ?.let { task -> taskExecutionStatus(task, detail, TimeZone.getTimeZone(app.timezone.value)) }
        ?: TaskExecutionDisplayStatus.IN_PROGRESS
    SectionTitle("DAILY PIANO PRACTICE", "电子钢琴练习", displayStatus.label)
    YeCard {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "叶小圈钢琴陪伴",
                    color = yeMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                )
                Text(
                    "今日练琴数据",
                    Modifier.padding(top = 5.dp),
                    color = yeInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                displayStatus.label,
                Modifier
                    .background(
                        if (displayStatus.isCompleted) yeLayer else yeSand,
                        RoundedCornerShape(14.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = if (displayStatus.isCompleted) yeBrandDeep else yeGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // A blank username prompts a parent to configure the account. Otherwise the region
        // defaults to "us" and is upper-cased with Locale.US, so the result does not depend on the
        // device's locale casing rules.
        val accountText = if (account.string("username").isBlank()) {
            "请由家长确认钢琴账号配置"
        } else {
            "已配置：${account.string("username")} · ${account.string("server_region", "us").uppercase(
                Locale.US
            )}"
        }
        Text(accountText, Modifier.padding(top = 10.dp), color = yeMuted, fontSize = 13.sp)
        Text(
            "数据按孩子时区和本任务时间段独立累计；已用于一次成功完成的记录不会重复使用。",
            Modifier.padding(top = 5.dp),
            color = yeMuted,
            fontSize = 12.sp,
        )
    }
    Spacer(Modifier.height(14.dp))
    SectionTitle(
        "TODAY'S PROGRESS",
        "今日同步数据",
        "${state.int("record_count")} 条",
    )
    // Each metric id maps to one card. Any id other than "duration" or "key_count" falls into the
    // stability branch. The targets default to 10 minutes, 1000 keys and 70 points when the
    // executor config omits them. Each card's met flag comes from state.checks under the same
    // name.
    val metrics = selectedMetrics.map { metric ->
        when (metric) {
            "duration" -> PianoMetricValue(
                "练习时长",
                String.format(
                    Locale.US,
                    "%.2f 分钟",
                    state.double("total_duration_minutes"),
                ),
                "目标 ${executor.int("target_duration_minutes", 10)} 分钟",
                state.obj("checks").bool("duration"),
            )
            "key_count" -> PianoMetricValue(
                "按键次数",
                "${state.int("total_key_count")} 次",
                "目标 ${executor.int("target_key_count", 1000)} 次",
                state.obj("checks").bool("key_count"),
            )
            else -> PianoMetricValue(
                "稳定性",
                if (state.has("average_stability") &&
                    !state.isNull("average_stability")
                ) {
                    String.format(
                        Locale.US,
                        "%.1f 分",
                        state.double("average_stability"),
                    )
                } else {
                    "暂无"
                },
                "目标 ${executor.int("target_stability", 70)} 分",
                state.obj("checks").bool("stability"),
            )
        }
    }
    if (metrics.isEmpty()) {
        EmptyCard("请先同步今日练琴记录")
    } else {
        // Cards are laid out two per row. For example, three metrics give rows [duration,
        // key_count] and [stability].
        metrics.chunked(2).forEach { rowMetrics ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                rowMetrics.forEach { metric ->
                    PianoMetricCard(metric, Modifier.weight(1f))
                }
                // An odd last row gets a weighted spacer, so its single card keeps half the width
                // instead of stretching across the row.
                if (rowMetrics.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(9.dp))
        }
    }
    // Once completed, the finish button is shown disabled with an empty action, and only the
    // return button does anything.
    if (completed) {
        YeCard {
            PrimaryButton("完成", enabled = false) {}
        }
        OliveButton("返回任务列表") {
            // The route is switched before today's tasks are reloaded, so the list screen shows
            // while the load runs.
            app.route.value = AppRoute.CHILD_TASKS
            app.loadChildTasks(TaskFilter.TODAY)
        }
    } else {
        // While any load is in progress the label changes and the button is disabled, which blocks
        // repeated sync requests.
        val label = if (app.loading.value) "正在同步练琴数据…" else "同步今日练琴数据"
        OliveButton(label, enabled = !app.loading.value) { app.syncPianoPractice() }
    }
    Spacer(Modifier.height(18.dp))
    SectionTitle("SYNCED RECORDS", "本次累计记录", "${records.size} 条")
    if (records.isEmpty()) {
        EmptyCard("还没有符合条件的练琴记录")
        Text(
            "每段训练以开始时间归属任务窗口，整段计入且不会拆分。",
            Modifier.padding(top = 8.dp),
            color = yeMuted,
            fontSize = 12.sp,
        )
    } else {
        records.forEach { record ->
            PianoRecordCard(record)
            Spacer(Modifier.height(9.dp))
        }
    }
    // The footer message depends on completion; the key and audience passed with it stay the same
    // in both cases.
    PageFooter(
        app,
        if (completed) {
            "每一次认真练习，都让成长的节奏更清晰。"
        } else {
            "先完成真实练琴，再用同步后的数据判断今天的进步。"
        },
        "child.task.piano",
        GuidanceAudience.CHILD,
    )
}

/**
 * Lays out one metric as a card: label and met marker on top, then the value and the target, each
 * capped at two lines with an ellipsis.
 */
@Composable
private fun PianoMetricCard(value: PianoMetricValue, modifier: Modifier = Modifier) {
    YeCard(modifier) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                value.label,
                color = yeMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A check mark in the action colour marks a met target; an open circle in the weak
            // colour marks an unmet one.
            Text(
                if (value.met) "✓" else "○",
                color = if (value.met) yeAction else yeWeak,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            value.value,
            Modifier.padding(top = 7.dp),
            color = yeInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            value.target,
            Modifier.padding(top = 4.dp),
            color = yeMuted,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows one synced session with its start–end span, duration and key count, and stability when
 * present, plus a fixed "synced" tag.
 */
@Composable
private fun PianoRecordCard(value: PianoRecordValue) {
    YeCard {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${value.started}—${value.ended}",
                    color = yeInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "练习 ${value.duration} 分钟 · 按键 ${value.keys} 次",
                    Modifier.padding(top = 4.dp),
                    color = yeMuted,
                    fontSize = 11.sp,
                )
                // Records whose stability was absent or null carry null here, so the stability
                // line is left out instead of showing an empty value.
                if (value.stability != null) {
                    Text(
                        "稳定性 ${value.stability} 分",
                        Modifier.padding(top = 3.dp),
                        color = yeMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            Text("已同步", color = yeBrandDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Reads each index as a string with optString, keeping order, and drops blank results.
 */
private fun JSONArray.stringValues(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Records come from piano_records, or from session.piano_records when the top-level array is
 * empty. Missing start or end times show "—". Duration and stability are formatted to one decimal
 * with Locale.US, so 12.36 becomes "12.4" with a dot on any device.
 */
private fun pianoRecords(piano: JSONObject): List<PianoRecordValue> =
    (piano.array("piano_records").takeIf { it.length() > 0 }
            ?: piano.obj("session").array("piano_records")).objects()
        .map { record ->
            PianoRecordValue(
                record.string("started_local", "—"),
                record.string("ended_local", "—"),
                String.format(Locale.US, "%.1f", record.double("duration_minutes")),
                record.int("key_count"),
                if (record.has("stability") && !record.isNull("stability")) {
                    /**
                     * Stability is formatted only after the presence and null checks, so a missing
                     * value gives null rather than a number.
                     */
                    String.format(Locale.US, "%.1f", record.double("stability"))
                } else {
                    null
                },
            )
        }
