package com.draritro.yecircle

import android.Manifest
import android.media.MediaPlayer
import android.util.Base64
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.TimeZone
import org.json.JSONObject

/**
 * Builtin kinds that are done by photo, mapped to the upload kind that readTaskImage receives.
 */
private val photoUploadKinds = mapOf(
    "builtin_room_tidy" to "room-uploads",
    "builtin_toothbrushing" to "toothbrush-uploads",
    "builtin_jump_rope" to "jump-uploads",
    "builtin_arm_exerciser" to "arm-uploads",
    "builtin_handwriting_neatness" to "handwriting-uploads"
)

private val footerKeys = mapOf(
    "builtin_piano_practice" to "child.task.piano",
    "builtin_bilingual_reading" to "child.task.bilingual"
)

@Composable
fun TaskExecutionScreen(app: AppViewModel) {
    val task = app.selectedTask.value ?: return
    // A detail of another instance counts as not loaded yet.
    val detail = app.taskDetail.value?.takeIf { it.instanceId == task.id }
    val back = {
        app.route.value = AppRoute.CHILD_TASKS
        app.loadChildTasks(app.taskFilter.value)
        Unit
    }
    ScreenFrame(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader(task.title, "TASK", task.icon, onBack = back, subtitle = task.date)
        val status = taskExecutionStatus(task, detail, TimeZone.getTimeZone(app.timezone.value))
        Text(status.label, color = if (status.isCompleted) Color.White else yeGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.background(if (status.isCompleted) yeBrandDeep else yeSand, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp))
        when {
            // The smart jump rope is checked before detail == null, so its screen shows without
            // waiting for the detail.
            task.builtinKind == "builtin_smart_jump_rope" -> SmartJumpRopeExecution(app, task, detail)
            detail == null -> EmptyCard("正在打开任务…")
            task.builtinKind == "builtin_bilingual_reading" -> BilingualReadingExecution(app, detail)
            task.builtinKind == "builtin_math_word_problem" -> MathWordExecution(app, detail)
            task.builtinKind == "builtin_piano_practice" -> PianoExecution(app, detail)
            task.builtinKind in photoUploadKinds -> PhotoTaskExecution(app, task, detail)
            task.builtinKind == "builtin_math_quiz" -> MathQuizExecution(app, detail)
            task.builtinKind == "builtin_new_element" -> NewElementExecution(app, detail)
            task.builtinKind == "builtin_element_match" -> ElementMatchExecution(app, detail)
            task.builtinKind == "builtin_poetry_study" -> PoetryExecution(app, detail)
            else -> EmptyCard(task.condition)
        }
        // Piano practice and bilingual reading get no start button, no next-round button and no
        // footer here.
        if (task.builtinKind !in setOf("builtin_piano_practice", "builtin_bilingual_reading")) {
            // The start button shows only when no session exists, the task is not done, and the
            // kind is not the smart jump rope.
            if (detail != null && detail.session.int("id") == 0 && !status.isCompleted && task.builtinKind != "builtin_smart_jump_rope") {
                OliveButton("开始任务", Modifier.fillMaxWidth()) { app.startSelectedTask() }
            }
            if (status.isCompleted) SoftButton("再来一轮", Modifier.fillMaxWidth()) { app.startNextTaskRound(task) }
            PageFooter(app, "认真完成每一件小事。", footerKeys[task.builtinKind] ?: "child.task", GuidanceAudience.CHILD)
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun PhotoTaskExecution(app: AppViewModel, task: ChildTask, detail: TaskDetail) {
    // getValue cannot miss here: this composable is only reached when builtinKind is a key of
    // photoUploadKinds.
    val kind = photoUploadKinds.getValue(task.builtinKind)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { app.readTaskImage(task.id, kind, it) }
    }
    // A pending image of another instance is not shown on this task.
    val pending = app.pendingTaskImage.value?.takeIf { it.int("instance_id") == task.id }
    SectionTitle("PHOTO", "拍照打卡", "${detail.payload.array("uploads").length()} 张")
    YeCard {
        if (pending != null) {
            // Keyed on pending, so the base64 is decoded once per pending image rather than on
            // each recomposition.
            val bytes = remember(pending) { Base64.decode(pending.string("data"), Base64.DEFAULT) }
            // Bytes that do not decode give a null bitmap. The submit and discard buttons still
            // show.
            val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
            bitmap?.let { Image(it, contentDescription = "待提交的照片", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().height(220.dp)) }
            Row(Modifier.padding(top = 8.dp)) {
                OliveButton("提交照片", Modifier.weight(1f), loading = app.imageSubmitting.value) { app.submitPendingImage() }
                Spacer(Modifier.width(8.dp))
                GhostButton("放弃", Modifier.weight(1f), enabled = !app.imageSubmitting.value) { app.discardPendingImage() }
            }
        } else {
            OliveButton("选择照片", Modifier.fillMaxWidth(), enabled = !app.imageSubmitting.value) { picker.launch("image/*") }
        }
    }
    // Uploads are listed in reverse of their order in the payload.
    detail.payload.array("uploads").objects().reversed().forEach { upload ->
        YeCard {
            // trim drops the trailing space when error_message is empty.
            Text("${careerTaskStatusLabel(upload.string("status"))} ${upload.string("error_message")}".trim(), color = yeMuted, fontSize = 12.sp)
            Text(upload.string("created_at"), color = yeWeak, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MathQuizExecution(app: AppViewModel, detail: TaskDetail) {
    // The quiz sits under math_quiz when that object is non-empty. Otherwise the payload itself is
    // the quiz.
    val quiz = detail.payload.obj("math_quiz").takeIf { it.length() > 0 } ?: detail.payload
    val state = quiz.obj("state")
    // Both completed and failed phases lock the answers and show the score.
    val finished = state.string("phase") in setOf("completed", "failed")
    SectionTitle("MATH QUIZ", "数学小测", "${state.int("answered_count")}/${state.int("total_count")}")
    quiz.array("questions").objects().forEach { question ->
        YeCard {
            Text(question.string("prompt"), color = yeInk, fontWeight = FontWeight.Bold)
            question.array("options").strings().forEachIndexed { index, option ->
                SoftButton(option, Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    // Taps are ignored after the quiz ends or while an answer is in flight. The
                    // answer sent is the option's position.
                    if (!finished && !app.mathAnswerSubmitting.value) app.answerMath(question.int("id"), index)
                }
            }
        }
    }
    if (finished) {
        YeCard { Text("得分 ${state.int("score")}（${state.int("passing_score")} 分通过）", color = yeInk, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun NewElementExecution(app: AppViewModel, detail: TaskDetail) {
    val question = detail.payload.obj("question")
    val state = detail.payload.obj("state")
    // Keyed on the question id, so the chosen elements and the compound reset when the next
    // question arrives.
    val chosen = remember(question.int("id")) { mutableStateListOf<Int>() }
    var compound by remember(question.int("id")) { mutableStateOf(0) }
    SectionTitle("NEW ELEMENT", "认识新元素", if (state.bool("passed")) "已通过" else "得分 ${state.int("score")}")
    YeCard {
        Text("依次选出组成化合物的元素", color = yeMuted, fontSize = 12.sp)
        Row { question.array("elements").strings().forEachIndexed { index, element ->
            SoftButton(element, Modifier.weight(1f).padding(2.dp)) { chosen += index }
        } }
        Text("已选：${chosen.joinToString(" ") { question.array("elements").optString(it) }}", color = yeInk, modifier = Modifier.padding(vertical = 6.dp))
        val compounds = question.array("compounds").strings()
        // compound is an index into compounds and starts at 0.
        if (compounds.isNotEmpty()) SegmentRow(compounds, compound) { compound = it }
        Row {
            OliveButton("提交", Modifier.weight(1f), enabled = !app.newElementSubmitting.value) { app.answerNewElement(chosen.toList(), compound) }
            Spacer(Modifier.width(6.dp))
            SoftButton("清空", Modifier.weight(1f)) { chosen.clear() }
        }
        Row(Modifier.padding(top = 6.dp)) {
            GhostButton("下一题", Modifier.weight(1f), enabled = !app.newElementSubmitting.value) { app.advanceNewElement() }
            Spacer(Modifier.width(6.dp))
            GhostButton("重新开始", Modifier.weight(1f), enabled = !app.newElementSubmitting.value) { app.restartNewElement() }
        }
    }
}

@Composable
private fun ElementMatchExecution(app: AppViewModel, detail: TaskDetail) {
    val columns = detail.payload.obj("columns")
    val english = columns.array("english").strings()
    val chinese = columns.array("chinese").strings()
    val symbols = columns.array("symbol").strings()
    // Keyed on the session id, so a new session starts with no matches.
    val matches = remember(detail.session.int("id")) { mutableStateListOf<ElementMatchSelection>() }
    var pick by remember { mutableStateOf(listOf<Int>()) }
    val state = detail.payload.obj("state")
    // The 10 shown here is a fixed target, not derived from the columns.
    SectionTitle("ELEMENT MATCH", "元素配对", "${matches.size}/10 · 得分 ${state.int("score")}")
    YeCard {
        Text("依次点选英文名、中文名和符号，组成一组配对。", color = yeMuted, fontSize = 12.sp)
        listOf(english, chinese, symbols).forEachIndexed { column, items ->
            if (pick.size == column) {
                Row { items.forEachIndexed { index, item ->
                    Text(item, color = yeBrandDeep, fontSize = 12.sp, modifier = Modifier.weight(1f).clickable {
                        pick = pick + index
                        // The third tap completes one triple of indices (English, Chinese, symbol)
                        // and clears the pick for the next one.
                        if (pick.size == 3) {
                            matches += ElementMatchSelection(pick[0], pick[1], pick[2])
                            pick = emptyList()
                        }
                    }.padding(3.dp))
                } }
            }
        }
        matches.forEach { Text("${english.getOrNull(it.englishIndex)} · ${chinese.getOrNull(it.chineseIndex)} · ${symbols.getOrNull(it.symbolIndex)}", color = yeInk, fontSize = 13.sp) }
        Row(Modifier.padding(top = 6.dp)) {
            OliveButton("提交配对", Modifier.weight(1f), enabled = !app.elementMatchSubmitting.value) { app.submitElementMatch(matches.toList()) }
            Spacer(Modifier.width(6.dp))
            GhostButton("清空", Modifier.weight(1f)) { matches.clear(); pick = emptyList() }
        }
    }
}

/** Plays back or re-sends the last recording of the poetry exam when the AI could not judge it. */
internal fun retryRecording(
    app: AppViewModel,
    lastAudio: androidx.compose.runtime.MutableState<PoetryRecordedAudio?>,
    lastAudioQuestionID: androidx.compose.runtime.MutableState<Int?>
) {
    // There is nothing to resend without both a recording and the question it answered.
    val audio = lastAudio.value ?: return
    val questionId = lastAudioQuestionID.value ?: return
    app.answerPoetry(questionId, audio.data, audio.durationMs)
}

@Composable
private fun PoetryExecution(app: AppViewModel, detail: TaskDetail) {
    val poetry = detail.payload
    val state = poetry.obj("state")
    val question = poetry.obj("question")
    // Study time defaults to 30 seconds when the config lacks study_seconds.
    val studySeconds = detail.instance.obj("snapshot").obj("config").int("study_seconds", 30)
    // Keyed on the session id, so the elapsed count restarts only for a new session.
    val elapsed = remember(detail.session.int("id")) { mutableStateOf(0) }
    val recorder = remember { PoetryAudioRecorder() }
    val playback = remember { MediaPlayer() }
    var recording by remember { mutableStateOf(false) }
    val lastAudio = remember { mutableStateOf<PoetryRecordedAudio?>(null) }
    val lastAudioQuestionID = remember { mutableStateOf<Int?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the observer, registered once, call a lambda that sees the current
    // recording flag.
    val stopForLifecycle = rememberUpdatedState<() -> Unit> { if (recording) { recorder.cancel(); recording = false } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.start()
    }
    DisposableEffect(lifecycleOwner) {
        // On ON_STOP an active recording is cancelled, and nothing is submitted.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) stopForLifecycle.value() }
        lifecycleOwner.lifecycle.addObserver(observer)
        PoetryExecutionDisposable(lifecycleOwner, observer, recorder, playback, stopForLifecycle)
    }
    SectionTitle("POETRY", question.string("title", "古诗学习"), state.string("phase"))
    YeCard { Text(question.string("text"), color = yeInk, fontSize = 17.sp, lineHeight = 26.sp) }
    when (state.string("phase")) {
        "study" -> {
            // The timer effect is keyed on the session id, so recomposition does not restart the
            // countdown.
            LaunchedEffect(detail.session.int("id")) { runElapsedTimer(studySeconds, elapsed) }
            // The button stays disabled until elapsed reaches studySeconds. For example, 30 s with
            // 12 elapsed shows "学习中 18s".
            OliveButton(if (elapsed.value < studySeconds) "学习中 ${studySeconds - elapsed.value}s" else "开始语音考试", Modifier.fillMaxWidth(), enabled = elapsed.value >= studySeconds) {
                app.advancePoetryStudy()
            }
        }
        "quiz", "failed" -> YeCard {
            OliveButton(if (recording) "结束录音并提交" else "开始背诵录音", Modifier.fillMaxWidth()) {
                if (recording) {
                    // The audio and its question id are kept before sending, so the retry button
                    // can resend the same recording.
                    val audio = recorder.stop()
                    recording = false
                    lastAudio.value = audio
                    lastAudioQuestionID.value = question.int("id")
                    app.answerPoetry(question.int("id"), audio.data, audio.durationMs)
                } else {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            // Retry shows only after a technical failure, not after a recitation judged wrong.
            if (lastAudio.value != null && state.obj("last_result").bool("technical_failure")) {
                GhostButton("用同一段录音重试", Modifier.fillMaxWidth(), onClick = retryRecordingAction(app, lastAudio, lastAudioQuestionID))
            }
        }
        else -> Unit
    }
}
