package com.draritro.yecircle

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private lateinit var server: V4StandIn
    private lateinit var family: Family

    @Before
    fun start() {
        server = V4StandIn()
        family = Family(server)
    }

    @After
    fun stop() = server.close()

    private fun templateId(kind: String) = server.call("GET", "/task-templates", token = family.parentToken)
        .getJSONObject("data").getJSONArray("items").let { items ->
            (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("builtin_kind") == kind }.getInt("id")
        }

    /** The parent plans a task of this kind (a test's own setup); the child opens and starts it. */
    private fun childOpens(kind: String, plan: JSONObject = JSONObject()): AppViewModel {
        // Defaults the cycle to daily only when the caller gave none. put also writes into the
        // caller's own object.
        family.plan(templateId(kind), plan.put("cycle", plan.optString("cycle", "daily")))
        val app = family.signIn(UserRole.CHILD)
        awaitMain { app.childTasks.value.any { it.builtinKind == kind } }
        app.openTask(app.childTasks.value.first { it.builtinKind == kind })
        awaitMain { app.route.value == AppRoute.TASK_EXECUTION && app.taskDetail.value != null }
        // A session id of 0 means the task has not been started. Only then is it started, and the
        // wait ends once the server has handed out a real id.
        if (app.taskDetail.value!!.session.int("id") == 0) {
            app.startSelectedTask()
            awaitMain { app.taskDetail.value!!.session.int("id") > 0 }
        }
        return app
    }

    private fun AppViewModel.awaitDone() = awaitMain(state = { "$route ${toast.value}" }) { taskIsCompleted(selectedTask.value!!, taskDetail.value) || childTasks.value.any { it.status == "completed" } }

    /**
     * A test recording: a 44-byte zeroed header, then 16 000 two-byte samples per second. For
     * example, wav(12) gives 44 + 12 × 16 000 × 2 = 384 044 bytes and 12 000 ms.
     */
    private fun wav(seconds: Int): Pair<ByteArray, Int> {
        val samples = 16_000 * seconds
        val out = ByteArrayOutputStream()
        out.write(ByteArray(44))
        repeat(samples) { out.write(byteArrayOf((it % 50).toByte(), 0)) }
        return out.toByteArray() to seconds * 1000
    }

    @Test
    fun parentPlansEditsAndDeletesATask() {
        val app = family.signIn(UserRole.PARENT)
        app.selectedChild.value = app.children.value.single()
        app.openCatalog()
        // The catalog must list exactly 13 templates; any other count times out here.
        awaitMain { app.taskTemplates.value.size == 13 }
        app.chooseTemplate(app.taskTemplates.value.first { it.builtinKind == "builtin_room_tidy" })
        app.createPlan("07:00", "21:00", "weekly", schedule = JSONObject().put("weekdays", JSONArray(listOf(1, 3, 5))), onTimePoints = 5)
        awaitMain { app.workspaceTasks.value.plans.size == 1 }
        val plan = app.workspaceTasks.value.plans.single()
        assertEquals(listOf(1, 3, 5), plan.weekdays)
        // Saving from the editor updates the opened plan. single() below also fails if a second
        // plan appeared.
        app.openTaskPlanEditor(plan)
        app.createPlan("07:00", "20:00", "daily", maxCompletions = 2)
        awaitMain { app.workspaceTasks.value.plans.single().timeoutTime == "20:00" }
        app.deleteTaskPlan(plan.id)
        awaitMain { app.workspaceTasks.value.plans.isEmpty() }
        // A weekly plan without days is refused by the server and the editor stays open.
        app.chooseTemplate(app.taskTemplates.value.first())
        app.createPlan("07:00", "21:00", "weekly")
        awaitMain { app.toast.value == "请选择每周的日期" }
        assertEquals(AppRoute.TASK_PLAN, app.route.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoTaskCompressesUploadsAndAwardsOnTimePoints() {
        // A 00:00–23:59 window makes the submission on time at almost any hour of the run.
        val app = childOpens("builtin_room_tidy", JSONObject().put("start_time", "00:00").put("timeout_time", "23:59"))
        val bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 160, 90)) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val task = app.selectedTask.value!!
        // stageOnly keeps the compressed image pending without sending it, so its size can be
        // checked before submitPendingImage.
        app.submitImage(task.id, "room-uploads", png, stageOnly = true)
        awaitMain { app.pendingTaskImage.value != null }
        // The 1600-pixel-wide source is scaled down to 1280.
        assertEquals(1280, app.pendingTaskImage.value!!.int("width"))
        app.submitPendingImage()
        awaitMain(state = { app.toast.value }) { app.childTasks.value.firstOrNull { it.id == task.id }?.status == "completed" }
        assertEquals(3, app.childTasks.value.first { it.id == task.id }.points)
        assertEquals(3.0, app.childAccounts.value.points, 0.0)
    }

    @Test
    fun mathQuizIsGradedAgainstTheQuestionsItIssued() {
        val app = childOpens("builtin_math_quiz")
        val quiz = app.taskDetail.value!!.payload
        // Options are matched by text, so their order does not matter. Each answer is awaited
        // before the next is sent.
        quiz.array("questions").objects().forEach { question ->
            app.answerMath(question.int("id"), question.array("options").strings().indexOf(quizAnswer(question.string("prompt"))))
            awaitMain { !app.mathAnswerSubmitting.value }
        }
        awaitMain(state = { app.taskDetail.value?.payload }) { app.taskDetail.value!!.payload.obj("state").string("phase") == "completed" }
        // A finished quiz takes no more answers.
        val first = quiz.array("questions").objects().first()
        // A wrong answer after the quiz has ended. The score staying at 100 shows it was not
        // graded.
        app.answerMath(first.int("id"), first.array("options").strings().indexOfFirst { it != quizAnswer(first.string("prompt")) })
        awaitMain { app.toast.value == "本轮小测已结束" }
        assertEquals(100, app.taskDetail.value!!.payload.obj("state").int("score"))
    }

    @Test
    fun mathWordProblemsAreAnsweredAsOneBatch() {
        val app = childOpens("builtin_math_word_problem")
        app.beginMathWordProblemAnswering()
        assertTrue(app.mathWordAnswering.value)
        val questions = app.taskDetail.value!!.payload.array("questions").objects()
        questions.forEach { question ->
            val numbers = Regex("(\\d+) 个苹果，又买了 (\\d+)").find(question.string("prompt_text"))!!.destructured
            app.recordMathWordProblemAnswer(question.int("id"), "${numbers.component1()}+${numbers.component2()}=${numbers.component1().toInt() + numbers.component2().toInt()}")
        }
        app.submitMathWordProblemBatch()
        awaitMain(state = { app.toast.value }) { app.taskDetail.value!!.payload.obj("state").bool("passed") }
        // coerceAtMost caps the value at 19, so this passes for any remaining quota of 19 or more.
        assertEquals(19, app.aiQuota.value.remainingToday.coerceAtMost(19))
    }

    @Test
    fun aFailedRoundIsNotCountedAsDone() {
        val app = childOpens("builtin_math_word_problem")
        app.beginMathWordProblemAnswering()
        // "0" answers every problem wrongly, so the round fails.
        app.taskDetail.value!!.payload.array("questions").objects().forEach { app.recordMathWordProblemAnswer(it.int("id"), "0") }
        app.submitMathWordProblemBatch()
        awaitMain(state = { app.toast.value }) { app.taskDetail.value!!.payload.obj("state").string("phase") == "failed" }
        assertFalse(taskIsCompleted(app.selectedTask.value!!, app.taskDetail.value))
    }

    @Test
    fun elementMatchAndNewElementAnswersAreChecked() {
        val app = childOpens("builtin_element_match")
        // Nine of the ten groups. The refusal is checked without waiting, so it comes before any
        // request.
        app.submitElementMatch((0 until 9).map { ElementMatchSelection(it, it, it) })
        assertEquals("请完成全部 10 组匹配后再提交", app.toast.value)
        // Each triple by the element its three entries stand for, wherever the round's order puts them.
        val columns = app.taskDetail.value!!.payload.obj("columns")
        val (englishColumn, chineseColumn, symbolColumn) = listOf("english", "chinese", "symbol").map { columns.array(it).strings() }
        // The columns have independent orders: at least one element's English and Chinese entries
        // sit at different positions, so pairing by index would not match.
        assertTrue(elementTable.any { (english, chinese) -> englishColumn.indexOf(english) != chineseColumn.indexOf(chinese) })
        app.submitElementMatch(elementTable.map { (english, chinese, symbol) ->
            ElementMatchSelection(englishColumn.indexOf(english), chineseColumn.indexOf(chinese), symbolColumn.indexOf(symbol))
        })
        awaitMain { app.taskDetail.value!!.payload.obj("state").int("score") == 100 }
    }

    @Test
    fun poetryStudyThenASilentAnswerEndsTheRoundUnpassed() {
        val app = childOpens("builtin_poetry_study")
        app.advancePoetryStudy()
        awaitMain { app.taskDetail.value!!.payload.obj("state").string("phase") == "quiz" }
        // Two seconds of zero samples in the layout of wav(): 2 × 16 000 × 2 = 64 000 bytes after
        // the 44-byte header.
        val silence = ByteArray(44 + 64_000)
        app.answerPoetry(app.taskDetail.value!!.payload.obj("question").int("id"), silence, 2_000)
        awaitMain(state = { app.toast.value }) { app.toast.value == "诗词任务未达到通过分" }
        assertFalse(taskIsCompleted(app.selectedTask.value!!, app.taskDetail.value))
    }

    @Test
    fun bilingualReadingSegmentsThenAQuiz() {
        val app = childOpens("builtin_bilingual_reading")
        val (audio, ms) = wav(12)
        // One 12-second segment, numbered 1; true means it was transcribed.
        assertTrue(runBlocking { app.transcribeBilingualReadingSegment(audio, ms, 1) })
        runBlocking { app.finishBilingualReadingAndWait() }
        awaitMain(state = { app.toast.value }) { app.taskDetail.value!!.payload.obj("state").string("phase") == "quiz" }
        app.taskDetail.value!!.payload.array("questions").objects().forEach { question ->
            app.answerBilingualReading(question.int("id"), 0)
            awaitMain { app.taskDetail.value!!.payload.obj("state").int("current_question_index") > 0 || app.taskDetail.value!!.payload.obj("state").string("phase") == "completed" }
        }
        awaitMain(state = { app.taskDetail.value?.payload?.obj("state") }) { app.taskDetail.value!!.payload.obj("state").string("phase") == "completed" }
    }

    @Test
    fun pianoPracticeSyncMeetsItsTargets() {
        val app = childOpens("builtin_piano_practice")
        app.syncPianoPractice()
        awaitMain(state = { app.toast.value }) { app.toast.value == "练琴指标已全部达标，任务完成" }
    }

    @Test
    fun smartRopeRecordsWaitOfflineAndSyncOnce() {
        val app = childOpens("builtin_smart_jump_rope", JSONObject().put("config", JSONObject().put("target_count", 100)))
        // While offline, the sync below is queued instead of sent.
        app.networkOnline.value = false
        val now = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
        val records = JSONArray().put(JSONObject().put("record_key", "r1").put("recorded_at", now).put("sequence", 1)
            .put("mode", 0).put("setting", 0).put("count", 120).put("duration_seconds", 60).put("platform", "android").put("device_id", "rope").put("device_name", "QN-Rope"))
        // A count of 120 against the plan's target of 100.
        app.syncSmartJumpRope(records, "batch-1", 120, 60, "read-1", now)
        awaitMain { app.smartJumpRopePendingRecordCount.value == 1 }
        // The same batch again adds nothing to the queue.
        app.enqueueSmartJumpRopeRecords(app.selectedTask.value!!.id, records, "batch-1", 120, 60, "read-1")
        assertEquals(1, app.readPendingSmartJumpRopeBatches().length())
        app.networkOnline.value = true
        // Once online, a flush sends the queued batch; the wait needs both an empty queue and the
        // completion toast.
        app.requestSmartJumpRopeFlush()
        awaitMain(state = { app.toast.value }) { app.smartJumpRopePendingRecordCount.value == 0 && app.toast.value == "智能跳绳任务已完成，硬件记录已同步" }
    }

    @Test
    fun schedulesRoundsLateAndMissedPoints() {
        // A weekly plan runs only on its days.
        val yesterday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai") }
            .format(java.util.Date(System.currentTimeMillis() - 86_400_000L))
        // Calendar numbers days from Sunday 1 to Saturday 7. The next line maps them to ISO 1
        // (Monday) to 7 (Sunday), e.g. Sunday 1 → 7, Monday 2 → 1. The zone is the one
        // registerMember uses by default.
        val today = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai")).get(java.util.Calendar.DAY_OF_WEEK)
        val isoToday = if (today == java.util.Calendar.SUNDAY) 7 else today - 1
        // The ISO day after today, wrapping 7 → 1 and 3 → 4. The weekly piano plan is therefore
        // never due today.
        val otherDay = isoToday % 7 + 1
        family.plan(templateId("builtin_piano_practice"), JSONObject()
            .put("cycle", "weekly").put("schedule", JSONObject().put("weekdays", JSONArray(listOf(otherDay)))))
        // A plan whose timeout has passed gives late points, and allows a second round.
        family.plan(templateId("builtin_room_tidy"), JSONObject()
            .put("cycle", "daily").put("start_time", "00:00").put("timeout_time", "00:00").put("max_completions", 2).put("late_points", 1)
            .put("start_date", yesterday))
        val app = family.signIn(UserRole.CHILD)
        awaitMain { app.childTasks.value.isNotEmpty() }
        assertFalse(app.childTasks.value.any { it.builtinKind == "builtin_piano_practice" })
        // Its timeout of 00:00 has passed at any hour, so finishing it earns the late points (1).
        // max_completions 2 allows the second round.
        val room = app.childTasks.value.single { it.builtinKind == "builtin_room_tidy" }
        // 2000 bytes that start with the JPEG start-of-image marker FF D8, sent as image/jpeg.
        val image = ByteArray(2000) { if (it == 0) 0xFF.toByte() else if (it == 1) 0xD8.toByte() else 7 }
        // Lowercase hex SHA-256 of the image, 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        server.call("POST", "/child/tasks/${room.id}/start", token = family.childToken)
        val prepared = server.call("POST", "/child/tasks/${room.id}/image-upload/prepare", JSONObject().put("kind", "builtin_room_tidy").put("size_bytes", image.size).put("sha256", sha), family.childToken).getJSONObject("data")
        // Uploaded by a separate V4Api client instead of through the app, so the app sees the
        // completion only after the reload below.
        V4Api(androidx.test.core.app.ApplicationProvider.getApplicationContext()).let { api ->
            runBlocking { api.submitImage(room.id, "room-uploads", image, "image/jpeg", 10, 10, sha, "k1") }
        }
        assertTrue(prepared.getInt("upload_id") > 0)
        app.loadChildTasks(TaskFilter.TODAY)
        awaitMain { app.childTasks.value.any { it.status == "completed" } }
        assertEquals(1, app.childTasks.value.first { it.status == "completed" }.points)
        app.startNextTaskRound(app.childTasks.value.first { it.status == "completed" })
        // The next round is a new task with its own id.
        awaitMain { app.selectedTask.value?.id != room.id && app.route.value == AppRoute.TASK_EXECUTION }
        // Yesterday's task that was never done settles as missed, with its negative points.
        app.loadChildTasks(TaskFilter.YESTERDAY)
        awaitMain { app.childTasks.value.any { it.date == yesterday } }
        assertEquals(listOf("missed"), app.childTasks.value.map { it.status })
        assertEquals(-2, app.childTasks.value.single().points)
    }

    @Test
    fun parentOpensCareerRecordsWithTheirImages() {
        val app = family.signIn(UserRole.PARENT)
        app.selectedChild.value = app.children.value.single()
        app.openChildTab(WorkspaceTab.CAREER)
        // No plan was made for this family, so the item has no records.
        app.openCareerTaskRecords(CareerItem(1, "整理房间", "生活习惯", 0, 0, 0), "2026-01-01")
        awaitMain { app.careerTaskRecords.value != null }
        assertEquals(0, app.careerTaskRecords.value!!.int("record_count"))
        app.closeCareerTaskRecords()
        assertEquals(WorkspaceTab.CAREER, app.workspaceTab.value)
    }
}
