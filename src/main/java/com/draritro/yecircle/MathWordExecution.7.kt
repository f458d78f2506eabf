package com.draritro.yecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import org.json.JSONObject

// Lists the submission history grouped by day (newest first), with each attempt's
// answers, scores and feedback.
@Composable
private fun MathWordAndroidSubmissionHistory(submissions: List<JSONObject>) {
    // LinkedHashMap keeps first-seen order, but that order is discarded by the sort below; it only
    // collects submissions per day key.
    val map = LinkedHashMap<String, MutableList<JSONObject>>()
    for (item in submissions) {
        var sequence = item.string("local_date")
        if (sequence.isBlank()) {
            // Falls back to the first 10 characters of the local timestamp, so a "yyyy-MM-dd
            // HH:mm" value groups under its date. A shorter or differently formatted value becomes
            // its own group key unchanged.
            sequence = item.string("recorded_at_local").take(10)
        }
        map.getOrPut(sequence) { ArrayList() }.add(item)
    }
    // Day keys are compared as plain strings, newest first; this matches calendar order only for
    // zero-padded forms like "2024-05-07". A submission with neither date field lands under the
    // empty key, which sorts last.
    val days = map.toList().sortedWith(Comparator { left, right -> compareValues(right.first, left.first) })
    SectionTitle("DAILY ANSWER HISTORY", "每日答题记录", "${submissions.size} 次")
    YeCard {
        for ((date, daySubmissions) in days) {
            val title = if (date.isBlank()) "未标记日期" else date
            Text(
                text = title,
                color = yeBrandDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Within a day, attempts are ordered by the raw timestamp string, descending, so later
            // times come first when the format is fixed-width.
            for (submission in daySubmissions.sortedByDescending { it.string("recorded_at_local") }) {
                val questionResults: List<JSONObject> = submission.array("question_results").objects()
                val answers: List<JSONObject> = submission.array("answers").objects()
                val outcomeStatus = submission.string("outcome_status")
                // Known outcome values take priority; any other or absent outcome falls back to
                // the generic status, so "succeeded" shows as analysed and everything else as
                // merely recorded.
                val statusLabel = when (outcomeStatus) {
                    "technical_failure" -> "分析失败"
                    "not_passed" -> "未通过"
                    "passed" -> "已通过"
                    "processing" -> "分析中"
                    else -> if (submission.string("status") == "succeeded") "已分析" else "已记录"
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp)
                        .background(yeLayer, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A missing timestamp falls back to a whole-set label so the header row is
                        // never empty.
                        val recordedAt = submission.string("recorded_at_local", "整套提交")
                        Text(
                            text = recordedAt,
                            modifier = Modifier.weight(1.0f),
                            color = yeInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = statusLabel,
                            color = if (submission.bool("passed")) yeBrandDeep else yeGold,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${submission.int("question_count")} 题",
                            color = yeMuted,
                            fontSize = 11.sp
                        )
                        // The average is shown only when graded results exist; before grading it
                        // would read as a misleading zero.
                        if (questionResults.isNotEmpty()) {
                            Text(
                                text = "平均 ${formatMathScore(submission.double("average_score"))} 分",
                                color = yeMuted,
                                fontSize = 11.sp
                            )
                        }
                        // A technical failure has no meaningful pass mark, so the threshold is
                        // hidden; otherwise it defaults to 80 when absent.
                        if (!submission.bool("technical_failure")) {
                            Text(
                                text = "通过分 ${submission.int("passing_score", 80)}",
                                color = yeMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // Chooses the display mode per submission: raw answers until results arrive,
                    // then graded results instead; the two lists are never shown together.
                    if (questionResults.isEmpty()) {
                        // No graded results yet: show the raw submitted answers.
                        for (answerItem in answers) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "第 ${answerItem.int("sequence_no")} 题",
                                    modifier = Modifier.weight(0.25f),
                                    color = yeInk,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // A blank answer means the entry was submitted but not yet
                                // analysed, so a waiting message replaces the empty text.
                                var answer = answerItem.string("answer")
                                if (answer.isBlank()) {
                                    answer = "已提交，等待分析"
                                }
                                Text(
                                    text = answer,
                                    modifier = Modifier.weight(0.75f),
                                    color = yeMuted,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 3
                                )
                            }
                        }
                    } else {
                        for (questionResult in questionResults) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "第 ${questionResult.int("sequence_no")} 题",
                                        modifier = Modifier.weight(1.0f),
                                        color = yeInk,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "${formatMathScore(questionResult.double("score"))} 分",
                                        color = if (questionResult.bool("correct")) yeBrandDeep else yeGold,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // Blank answers are omitted entirely rather than shown as an empty
                                // line.
                                val answerText: String? = questionResult.string("answer").takeUnless { it.isBlank() }
                                if (answerText != null) {
                                    Text(
                                        text = answerText,
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = yeMuted,
                                        fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3
                                    )
                                }
                                // Feedback wins; the reasoning summary is used only when feedback
                                // is blank, and nothing is shown when both are blank.
                                var feedback = questionResult.string("feedback")
                                if (feedback.isBlank()) {
                                    feedback = questionResult.string("reasoning_summary")
                                }
                                val feedbackText: String? = feedback.takeUnless { it.isBlank() }
                                if (feedbackText != null) {
                                    Text(
                                        text = feedbackText,
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = yeMuted,
                                        fontSize = 11.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3
                                    )
                                }
                            }
                        }
                    }
                    // Shown regardless of outcome, so a failed analysis still surfaces its message
                    // below whatever answers or results were rendered.
                    val errorMessage: String? = submission.string("error_message").takeUnless { it.isBlank() }
                    if (errorMessage != null) {
                        Text(
                            text = errorMessage,
                            modifier = Modifier.padding(top = 8.dp),
                            color = yeGold,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
