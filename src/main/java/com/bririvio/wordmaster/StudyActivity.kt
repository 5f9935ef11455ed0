/*
 * Walks through a list of words one at a time and records each answer in WordDataManager. The mode
 * extra picks the list: a group's words, the wrong words due for review, or every wrong word, with
 * wrong-word entries resolved to Word objects by id. An empty list ends the activity with a toast
 * before any layout is set. Each answer marks the word mastered or wrong, counts it for today and
 * advances index; after the last word, group mode saves its score and the activity finishes. The
 * TextToSpeech engine made in onCreate is the pronunciation fallback and is shut down in
 * onDestroy.
 */
package com.bririvio.wordmaster

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * 学习页：逐个显示单词，用于分组学习、复习和错词本
 */
class StudyActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_GROUP_ID = "group_id"
        const val MODE_GROUP = 0   // 分组学习
        const val MODE_REVIEW = 1  // 复习到期的错词
        const val MODE_WRONG = 2   // 错词本
    }

    private lateinit var manager: WordDataManager
    private lateinit var words: List<Word>
    private var mode = MODE_GROUP
    private var groupId = 0
    /**
     * Position of the shown word in words; it stays below words.size whenever showWord or a button
     * reads it, because answer finishes the activity once it reaches the end.
     */
    private var index = 0
    private var knownCount = 0
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = WordDataManager.getInstance(this)
        mode = intent.getIntExtra(EXTRA_MODE, MODE_GROUP)
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0)
        words = when (mode) {
            MODE_GROUP -> manager.getWordsByCategory(groupId)
            MODE_REVIEW -> toWords(manager.getReviewWords())
            else -> toWords(manager.getWrongWords())
        }
        if (words.isEmpty()) {
            val message = when (mode) {
                MODE_REVIEW -> "暂时没有需要复习的单词"
                MODE_WRONG -> "错词本是空的"
                else -> "这一组没有单词"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setContentView(R.layout.activity_study)
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.US
        }
        findViewById<Button>(R.id.knowButton).setOnClickListener { answer(true) }
        findViewById<Button>(R.id.unknownButton).setOnClickListener { answer(false) }
        findViewById<Button>(R.id.speakButton).setOnClickListener {
            val word = words[index].word
            PronunciationHelper.play(this, word, fallbackToTts = {
                tts?.speak(word, TextToSpeech.QUEUE_FLUSH, null, word)
            })
        }
        showWord()
    }

    /**
     * Entries whose wordId has no match in allWords are dropped, and the order of infos is kept.
     */
    private fun toWords(infos: List<WordDataManager.WrongWordInfo>): List<Word> =
        infos.mapNotNull { info -> manager.allWords.find { it.id == info.wordId } }

    private fun showWord() {
        val word = words[index]
        findViewById<TextView>(R.id.wordText).text = word.word
        // trim removes the leading space when partOfSpeech is empty, so a word with no part of
        // speech shows only its Chinese meaning.
        findViewById<TextView>(R.id.meaningText).text = "${word.partOfSpeech} ${word.chinese}".trim()
        findViewById<TextView>(R.id.phoneticText).apply {
            text = word.phonetic
            visibility = if (word.phonetic.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.completedText).text = "已完成 ${manager.getCompletedCount(word.id)} 次"
    }

    private fun answer(known: Boolean) {
        val word = words[index]
        if (known) {
            // 分组学习时，错词完成10次才移出错词本；复习和错词本中认识即移出
            manager.markAsMastered(word.id, mode != MODE_GROUP)
            knownCount++
        } else {
            manager.addWrongWord(word.id)
        }
        // Every answer counts, known or not: a group of 5 words answered once each adds 5 to
        // today's count.
        manager.recordTodayStudy(1)
        index++
        if (index < words.size) {
            showWord()
            return
        }
        if (mode == MODE_GROUP) manager.updateProgress(groupId, knownCount, words.size)
        Toast.makeText(this, "完成！认识 $knownCount / ${words.size} 个", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }
}
