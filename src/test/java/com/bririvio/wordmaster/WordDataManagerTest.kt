package com.bririvio.wordmaster

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordDataManagerTest {
    private val manager = WordDataManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearProgress() = manager.prefs.edit().clear().commit().let { }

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
}
