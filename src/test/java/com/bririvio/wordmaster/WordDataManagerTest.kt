/*
 * Tests WordDataManager against the bundled dictionary of 25 entries: parsing, grouping by twenty,
 * growing review intervals, when a wrong word is due, when it leaves the book, group progress and
 * the seven-day statistics. The manager is a shared singleton, so its prefs are cleared before
 * each test. Some tests write prefs keys directly to set up times or older data.
 */
package com.bririvio.wordmaster

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordDataManagerTest {
    private val manager = WordDataManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearProgress() = manager.prefs.edit().clear().commit().let { }

    /**
     * single throws unless exactly one word has that text.
     */
    private fun word(text: String) = manager.allWords.single { it.word == text }

    @Test
    fun parsesDictLinesIntoWordsAndSkipsLinesThatAreNotEntries() {
        // dict.txt 的标题行不是词条；其余25行都是
        assertEquals(25, manager.allWords.size)
        assertEquals((1..25).toList(), manager.allWords.map { it.id })
        // 有序号的行
        assertEquals(Word(1, "apple", "苹果", "", "n.", 1), word("apple"))
        assertEquals("在……下面", word("under").chinese)
        // 没有序号的行
        assertEquals(Word(25, "zoo", "动物园", "", "n.", 2), word("zoo"))
        // 没有词性的行：整段是中文释义
        assertEquals("", word("yes").partOfSpeech)
        assertEquals("是的", word("yes").chinese)
    }

    @Test
    fun groupsWordsByTwenty() {
        assertEquals(List(20) { 1 } + List(5) { 2 }, manager.allWords.map { it.categoryId })
        val groups = manager.getCategories(20)
        assertEquals(listOf("第1组" to 20, "第2组" to 5), groups.map { it.name to it.total })
        assertEquals(groups[1].words, manager.getWordsByCategory(2))
    }

    @Test
    fun reviewIntervalsGrowWithEachMissUpToSevenDays() {
        val hour = 3600_000L
        // The same word is missed five times: the gap after each miss is 1 h, 24 h, 72 h, then 168
        // h from the fourth miss on, with 50 ms of slack allowed.
        listOf(hour, 24 * hour, 72 * hour, 168 * hour, 168 * hour).forEach { interval ->
            manager.addWrongWord(5)
            val info = manager.getWrongWords().single()
            assertEquals(interval.toDouble(), (info.nextReviewTime - info.lastWrongTime).toDouble(), 50.0)
        }
        // Repeated misses update one entry rather than adding another.
        assertEquals(5, manager.getWrongWords().single().wrongCount)
    }

    @Test
    fun wordsAreDueOnceTheirReviewTimeHasPassedOrWhenTheyHaveNone() {
        manager.addWrongWord(1)
        // A fresh miss is first due an hour later, so nothing is due yet.
        assertTrue(manager.getReviewWords().isEmpty())
        val now = System.currentTimeMillis()
        manager.prefs.edit().putString("wrong_words_detail", """[{"wordId":1,"wrongCount":1,"lastWrongTime":0,"nextReviewTime":${now - 1}},
            {"wordId":2,"wrongCount":1,"lastWrongTime":0,"nextReviewTime":${now + 1000}}]""").commit()
        assertEquals(listOf(1), manager.getReviewWords().map { it.wordId })
        // 只有旧的ID集合、没有复习时间的错词随时可复习
        manager.prefs.edit().remove("wrong_words_detail").putStringSet("wrong_words", setOf("7")).commit()
        assertEquals(listOf(7), manager.getReviewWords().map { it.wordId })
    }

    @Test
    fun aWrongWordLeavesTheBookOnReviewOrAfterTenCompletionsInAGroup() {
        manager.addWrongWord(1)
        manager.markAsMastered(1)
        assertTrue(manager.getWrongWords().isEmpty())

        manager.addWrongWord(2)
        // With false, nine completions keep word 2 in the book and the tenth removes it; word 1
        // was removed at once by the default call, so both count as mastered.
        repeat(9) { manager.markAsMastered(2, false) }
        assertEquals(listOf(2), manager.getWrongWords().map { it.wordId })
        manager.markAsMastered(2, false)
        assertTrue(manager.getWrongWords().isEmpty())
        assertEquals(10, manager.getCompletedCount(2))
        assertEquals(2, manager.getStudyStats().totalMastered)
    }

    @Test
    fun groupProgressTakesItsTotalFromTheGroupUntilSaved() {
        assertEquals(WordDataManager.CategoryProgress(0, 5), manager.getCategoryProgress(2))
        manager.updateProgress(2, 3, 5)
        // Saved 3 of 5 gives 3 * 100 / 5 = 60.
        assertEquals(60, manager.getCategoryProgress(2).percentage)
        // Group 3 has no words, so both numbers are 0.
        assertEquals(WordDataManager.CategoryProgress(0, 0), manager.getCategoryProgress(3))
    }

    @Test
    fun statsListTheLastSevenDaysOldestFirst() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val day = 86400_000L
        val twoDaysAgo = format.format(Date(System.currentTimeMillis() - 2 * day))
        // Counts are stored under study_count_ plus the yyyy-MM-dd date.
        manager.prefs.edit().putInt("study_count_$twoDaysAgo", 4).commit()
        manager.recordTodayStudy(3)
        val days = manager.getStudyStats().last7Days
        assertEquals((6 downTo 0).map { format.format(Date(System.currentTimeMillis() - it * day)) }, days.map { it.date })
        // The days run oldest first, from 6 days ago down to today, so two days ago is index 4 and
        // today is the last.
        assertEquals(listOf(0, 0, 0, 0, 4, 0, 3), days.map { it.count })
        assertEquals(3, manager.getStudyStats().todayCount)
    }
}
