package com.draritro.yecircle

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Duration
import org.json.JSONObject
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import qnrope.QnRope

class TaskScreensTest : ScreenTestBase() {
    /**
     * Plans the one built-in task of the given kind for a new family, signs the child in and opens
     * that task.
     */
    private fun childOnTask(kind: String, plan: JSONObject = JSONObject(), beforeShow: (AppViewModel) -> Unit = {}): AppViewModel {
        val family = Family(server)
        val templates = server.call("GET", "/task-templates", token = family.parentToken).getJSONObject("data").getJSONArray("items")
        // first throws if no template has the kind.
        val id = (0 until templates.length()).map { templates.getJSONObject(it) }.first { it.getString("builtin_kind") == kind }.getInt("id")
        family.plan(id, plan)
        val app = family.signIn(UserRole.CHILD)
        awaitMain { app.childTasks.value.isNotEmpty() }
        // single fails unless exactly one task was planned for the child.
        app.openTask(app.childTasks.value.single())
        awaitMain { app.taskDetail.value != null }
        // Runs before the screen is composed, so what it sets up is there on the first
        // composition.
        beforeShow(app)
        show { TaskExecutionScreen(app) }
        return app
    }

    /** The microphone, allowed, hears a voice paced as it is spoken (16 kHz mono 16-bit). */
    private fun hearAVoice() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 16 kHz mono 16-bit is 32,000 bytes a second, 32 a millisecond: 3,200 bytes sleep
                // 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                // A repeating 0 to 49 pattern, so the input is never silence.
                for (i in offsetInBytes until offsetInBytes + sizeInBytes) audioData[i] = (i % 50).toByte()
                return sizeInBytes
            }
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun mathQuizIsAnsweredFromItsCards() {
        val kinds = org.json.JSONArray(listOf("subtraction", "multiplication"))
        val app = childOnTask("builtin_math_quiz", JSONObject().put("config", JSONObject().put("allowed_question_types", kinds)))
        until { app.taskDetail.value!!.payload.array("questions").length() == 3 }
        val questions = app.taskDetail.value!!.payload.array("questions").objects()
        // The plan asks for subtraction and multiplication only.
        assertEquals(setOf("-", "×"), questions.map { it.string("prompt").split(' ')[1] }.toSet())
        questions.forEach { assertTrue(shows(it.string("prompt"))) }
        fun right(index: Int) = quizAnswer(questions[index].string("prompt"))
        // An option's button among the cards: the same number may stand on an earlier card too.
        fun answer(index: Int, option: String) {
            val nodes = rule.onAllNodes(androidx.compose.ui.test.hasText(option) and androidx.compose.ui.test.hasClickAction())
            // The index skips nodes of the same option on earlier cards: if "12" stands on cards 0
            // and 2, card 2 uses nodes[1].
            nodes[(0 until index).count { option in questions[it].array("options").strings() }].performClick()
            rule.waitForIdle()
            until { !app.mathAnswerSubmitting.value }
        }
        // One wrong answer of three: 67, short of the pass mark of 80.
        answer(0, questions[0].array("options").strings().first { it != right(0) })
        answer(1, right(1))
        answer(2, right(2))
        until { shows("得分 67") }
        // The failed quiz takes no further answers.
        app.toast.value = null
        answer(0, right(0))
        assertEquals(null, app.toast.value)
        assertEquals(67, app.taskDetail.value!!.payload.obj("state").int("score"))
    }

    @Test
    fun mathWordProblemsAreAnsweredOneByOneThenAnalysed() {
        val app = childOnTask("builtin_math_word_problem", JSONObject().put("config", JSONObject().put("passing_score", 60)))
        click("开始答题")
        val questions = app.taskDetail.value!!.payload.array("questions").objects()
        questions.forEachIndexed { index, question ->
            until { shows("第 ${index + 1} / ${questions.size} 题") }
            // The answer is typed as a sum: 3 and 4 give "3+4=7".
            val (a, b) = Regex("(\\d+) 个苹果，又买了 (\\d+)").find(question.string("prompt_text"))!!.destructured
            rule.onNode(hasSetTextAction()).performTextReplacement("$a+$b=${a.toInt() + b.toInt()}")
            // The last question submits the whole set instead of moving on.
            click(if (index == questions.lastIndex) "提交整套题并分析" else "下一题")
        }
        until(state = { app.toast.value }) { app.taskDetail.value!!.payload.obj("state").bool("passed") }
        // The submission is graded against the plan's passing score.
        until { shows("已完成") && shows("通过分 60") }
    }

    @Test
    fun readingLeftOnThePhoneIsTranscribedThenQuizzed() {
        val app = childOnTask("builtin_bilingual_reading") { app ->
            app.startSelectedTask()
            awaitMain { app.taskDetail.value!!.session.int("id") > 0 }
            // Two 30-second segments the recorder saved on the phone, named as the page names them.
            val detail = app.taskDetail.value!!
            // Files under the instance and session ids, in the reading folder the page reads.
            val folder = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "task-audio/${detail.instanceId}/${detail.session.int("id")}/reading")
            folder.mkdirs()
            // 44 zero bytes, then 32,000 bytes of audio data.
            listOf(1, 2).forEach { File(folder, "segment-$it-30000-$it.wav").writeBytes(ByteArray(44) + ByteArray(32_000) { 7 }) }
        }
        until { shows("2 段待转写") }
        click("开始考试")
        repeat(2) { answered ->
            until { app.taskDetail.value!!.payload.obj("state").int("current_question_index") == answered && shows("阅读材料") }
            click("阅读材料")
        }
        until(state = { app.taskDetail.value?.payload?.obj("state") }) { app.taskDetail.value!!.payload.obj("state").bool("passed") }
    }

    @Test
    fun readingAloudWithoutAPauseIsCutIntoSegmentsUntilTheTarget() {
        val app = childOnTask("builtin_bilingual_reading")
        hearAVoice()
        click("开始录音")
        val state = { app.taskDetail.value!!.payload.obj("state") }
        // Up to 90 seconds for the recording to reach its target.
        awaitMain(90_000, state = { "${state()} ${app.taskDetail.value!!.payload.array("segments")} ${app.toast.value} ${app.taskDetail.value!!.session}" }) {
            // The page's chunk loop runs on the composition's clock.
            rule.mainClock.advanceTimeBy(250)
            // 60,000 ms is two 30-second segments, numbered 1 and 2 below.
            state().int("recorded_duration_ms") >= 60_000
        }
        rule.waitForIdle()
        assertEquals(listOf(1, 2), app.taskDetail.value!!.payload.array("segments").objects().map { it.int("sequence_no") })
        until { shows("开始考试") }
    }

    @Test
    fun newElementIsBuiltFromItsElementsAndCompound() {
        val app = childOnTask("builtin_new_element")
        click("开始任务")
        until { app.taskDetail.value!!.payload.obj("question").array("elements").length() == 4 }
        // The second compound, built from the elements its formula names (CO2: C O O).
        val compound = app.taskDetail.value!!.payload.obj("question").array("compounds").getString(1)
        // A missing count is 1: "H2O" gives H, H, O.
        val elements = Regex("([A-Z][a-z]?)(\\d*)").findAll(compound).flatMap { m -> List(m.groupValues[2].ifEmpty { "1" }.toInt()) { m.groupValues[1] } }.toList()
        click(compound)
        elements.forEach { click(it) }
        until { shows("已选：${elements.joinToString(" ")}") }
        click("提交")
        until(state = { app.taskDetail.value?.payload }) { app.taskDetail.value!!.payload.obj("state").bool("passed") && shows("已通过") }
    }

    @Test
    fun elementMatchTriplesAreTappedAndSubmitted() {
        val app = childOnTask("builtin_element_match")
        click("开始任务")
        until { shows("Hydrogen") }
        click("提交配对")
        // Submitting before every group is matched must be refused.
        until { app.toast.value == "请完成全部 10 组匹配后再提交" }
        // Each element's three entries, wherever the round's order puts them in their columns.
        elementTable.forEach { (english, chinese, symbol) ->
            click(english)
            click(chinese)
            // When the symbol's text shows more than once, the last match is tapped.
            click(symbol, last = true)
        }
        click("提交配对")
        until { app.taskDetail.value!!.payload.obj("state").int("score") == 100 }
    }

    @Test
    fun pianoRecordsAreSyncedFromTheButton() {
        val app = childOnTask("builtin_piano_practice", JSONObject().put("piano_account", JSONObject().put("username", "lily").put("server_region", "cn")))
        until { shows("电子钢琴练习") && shows("已配置：lily · CN") }
        click("同步今日练琴数据")
        until(state = { app.toast.value }) { app.toast.value == "练琴指标已全部达标，任务完成" }
    }

    @Test
    fun poetryStudyTimerLeadsToARecitedAnswer() {
        val app = childOnTask("builtin_poetry_study")
        until { shows("床前明月光") && shows("学习中") }
        // The study time runs on the page; when it ends the exam opens.
        app.advancePoetryStudy()
        until { app.taskDetail.value!!.payload.obj("state").string("phase") == "quiz" }
        hearAVoice()
        click("开始背诵录音")
        until { shows("结束录音并提交") }
        // Records 1.5 seconds of the voice before stopping.
        Thread.sleep(1_500)
        click("结束录音并提交")
        until(state = { app.toast.value }) { app.taskDetail.value!!.payload.obj("state").bool("passed") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aStagedPhotoIsSubmittedFromItsPreview() {
        val app = childOnTask("builtin_toothbrushing")
        click("开始任务")
        val bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
        val png = java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // stageOnly leaves the photo in the preview; it reaches the server only from the submit
        // button.
        app.submitImage(app.selectedTask.value!!.id, "toothbrush-uploads", png, stageOnly = true)
        until { shows("提交照片") }
        click("提交照片")
        until(state = { app.toast.value }) { app.childTasks.value.firstOrNull()?.status == "completed" }
    }

    @Test
    fun smartRopeRecordsAndLiveJumpsReachTheServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val now = System.currentTimeMillis() / 1000
        // One record from now with 120 jumps, and one from three days ago (3 × 86,400 s).
        val rope = QnRope.switchOn(RuntimeEnvironment.getApplication(), QnRope.Record(now, 1, 120, 90), QnRope.Record(now - 3 * 86_400, 2, 40, 30))
        val app = childOnTask("builtin_smart_jump_rope")
        val looper = shadowOf(Looper.getMainLooper())
        // An old record on the rope makes the app clear it after reading today's records.
        until { looper.idleFor(Duration.ofMillis(400)); rope.storedRecords.isEmpty() }
        // Only today's record counts: the total is 120, not 160.
        until(state = { app.taskDetail.value?.payload }) { app.taskDetail.value!!.payload.obj("progress").int("total_count") == 120 }
        // The first live reading is the baseline; the jumps after it add to the day's total.
        rope.jump(4, 3)
        until { shows("3秒") }
        // 34 after the baseline of 4 adds 30 jumps: 120 + 30 = 150, while 34 shows as the live
        // count.
        rope.jump(34, 25)
        until { shows("34") && shows("150") }
    }
}
