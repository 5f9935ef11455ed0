/*
 * Goes through each home card the way a user would: a fresh HomeActivity is set up, a card is
 * tapped, the intent it started is handed to a new StudyActivity, and answers are given by
 * clicking its buttons. The assertions then read the toast, the screen and WordDataManager, whose
 * prefs are cleared before every test.
 */
package com.bririvio.wordmaster

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** 主页四张卡片各自打开的功能 */
@RunWith(RobolectricTestRunner::class)
class StudyActivityTest {
    private val manager = WordDataManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearProgress() = manager.prefs.edit().clear().commit().let { }

    private fun tapHomeCard(position: Int): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return home
    }

    /**
     * The intent home started carries the mode and group extras, so StudyActivity opens in the
     * mode the card chose.
     */
    private fun study(home: HomeActivity): StudyActivity =
        Robolectric.buildActivity(StudyActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()

    private fun StudyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun StudyActivity.answer(vararg known: Boolean) =
        known.forEach { findViewById<TextView>(if (it) R.id.knowButton else R.id.unknownButton).performClick() }

    @Test
    fun studyingAGroupSavesItsProgressAndTheWordsNotKnown() {
        val home = tapHomeCard(0)
        val groups = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // 25 words in groups of 20 give two groups, of 20 and 5 words, none studied yet.
        assertEquals(listOf("第1组（0/20）", "第2组（0/5）"), (0..1).map { groups.adapter.getItem(it).toString() })
        // Position 1 is the second group, id 2, which holds words 21 to 25 starting with under.
        groups.performItemClick(null, 1, 1)

        val study = study(home)
        assertEquals("under", study.text(R.id.wordText))
        assertEquals("prep. 在……下面", study.text(R.id.meaningText))
        assertEquals("已完成 0 次", study.text(R.id.completedText))
        // The first answer is wrong, so word 21 goes into the wrong-word book; four known answers
        // give progress 4 of 5, and five answers count 5 for today.
        study.answer(false, true, true, true, true)
        assertTrue(study.isFinishing)
        assertEquals("完成！认识 4 / 5 个", ShadowToast.getTextOfLatestToast())
        assertEquals(WordDataManager.CategoryProgress(4, 5), manager.getCategoryProgress(2))
        assertEquals(listOf(21), manager.getWrongWords().map { it.wordId })
        assertEquals(5, manager.getStudyStats().todayCount)
    }

    @Test
    fun reviewShowsOnlyTheDueWordsAndAKnownOneLeavesTheBook() {
        val now = System.currentTimeMillis()
        // Word 3 fell due 1 ms ago and word 4 is due in an hour, so the review holds only cat.
        manager.prefs.edit().putString(
            "wrong_words_detail",
            """[{"wordId":3,"wrongCount":1,"lastWrongTime":0,"nextReviewTime":${now - 1}},
                {"wordId":4,"wrongCount":1,"lastWrongTime":0,"nextReviewTime":${now + 3600_000}}]"""
        ).commit()
        val study = study(tapHomeCard(1))
        assertEquals("cat", study.text(R.id.wordText))
        study.answer(true)
        assertTrue(study.isFinishing)
        assertEquals(listOf(4), manager.getWrongWords().map { it.wordId })
    }

    @Test
    fun wrongWordsBookShowsAllWrongWordsOrSaysItIsEmpty() {
        // With no wrong words, StudyActivity finishes in onCreate and says so in a toast.
        val empty = study(tapHomeCard(2))
        assertTrue(empty.isFinishing)
        assertEquals("错词本是空的", ShadowToast.getTextOfLatestToast())

        manager.addWrongWord(3)
        manager.addWrongWord(4)
        val study = study(tapHomeCard(2))
        assertEquals(listOf("cat", "n. 猫"), listOf(study.text(R.id.wordText), study.text(R.id.meaningText)))
        // cat is known and leaves the book; dog is missed again, which takes its wrongCount from 1
        // to 2.
        study.answer(true)
        assertEquals("dog", study.text(R.id.wordText))
        study.answer(false)
        assertTrue(study.isFinishing)
        assertEquals(listOf(4 to 2), manager.getWrongWords().map { it.wordId to it.wrongCount })
    }

    @Test
    fun statisticsCardShowsTheStudyStats() {
        manager.markAsMastered(1)
        manager.addWrongWord(2)
        manager.recordTodayStudy(2)
        tapHomeCard(3)
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        val today = manager.getStudyStats().last7Days.last().date
        assertTrue(message, message.startsWith("已掌握：1 个\n错词：1 个\n今日学习：2 个\n\n近7天：\n"))
        assertTrue(message, message.endsWith("\n$today：2 个"))
        // Three stat lines, a blank line, the 近7天 header and seven day lines make 12.
        assertEquals(12, message.lines().size)
    }

    @Test
    fun pronunciationFallsBackToSpeakingTheWordWithTts() {
        // 词典 API 指向本机一个没有服务的端口
        val closedPort = ServerSocket(0).use { it.localPort }
        // The socket is closed straight away, so nothing listens on that port and the lookup
        // fails.
        System.setProperty("wordmaster.dictionary.api", "http://127.0.0.1:$closedPort")
        val home = tapHomeCard(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val controller = Robolectric.buildActivity(StudyActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        controller.get().findViewById<TextView>(R.id.speakButton).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val deadline = System.currentTimeMillis() + 10_000
        // The fallback may arrive after the click returns, so the main looper is idled until
        // something is spoken or 10 s pass.
        while (tts.lastSpokenText == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("apple", tts.lastSpokenText)
        controller.destroy()
        // destroy() runs onDestroy, which shuts the engine down.
        assertTrue(tts.isShutdown)
    }
}
