/*
 * Loads a word list from a dict.txt asset and keeps all study progress for it in one
 * SharedPreferences file, behind a process-wide singleton. Startup parses the dictionary into Word
 * objects, falling back to five built-in words when the file is missing, unreadable or yields
 * nothing. Callers then group words into levels with getCategories and record mastery, per-level
 * progress, daily study counts and wrong answers. Wrong words are stored twice: as a JSON detail
 * list with spaced review times, and as a plain ID set. Every writer of the wrong-word data
 * rewrites both from the same list so they stay in step.
 */
package com.bririvio.wordmaster

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance.
 */
class WordDataManager private constructor(context: Context) {
    /**
     * Every key this class reads or writes lives in this preferences file, including
     * mastered_words, wrong_words, wrong_words_detail, category_N_* and study_count_<date>.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("word_master", Context.MODE_PRIVATE)
    private val context: Context = context.applicationContext
    
    var allWords: List<Word> = emptyList()
        private set
    
    // 缓存categories，避免重复计算
    private var cachedCategories: List<Category>? = null
    /**
     * Holds the group size that produced cachedCategories. The cache is reused only when a later
     * call asks for the same size.
     */
    private var cachedGroupSize: Int = -1

    /**
     * This block runs after the property initializers above it, so context, prefs and the cache
     * fields already exist when loadWords runs.
     */
    init {
        // 初始化时加载单词数据
        try {
            loadWords()
            Log.d(TAG, "WordDataManager初始化完成，单词数: ${allWords.size}")
        } catch (e: Exception) {
            Log.e(TAG, "初始化WordDataManager失败", e)
            // 使用示例数据作为后备
            createSampleWords()
        }
    }

    /**
     * 从dict.txt文件加载单词数据
     */
    private fun loadWords() {
        val words = mutableListOf<Word>()
        try {
            // If the root asset cannot be opened, public/dict.txt is tried. If that also fails,
            // the rethrown exception reaches the outer catch, which installs the sample words.
            val inputStream: InputStream? = try {
                // 首先尝试从assets根目录加载
                context.assets.open("dict.txt")
            } catch (e: Exception) {
                try {
                    // 如果根目录找不到，尝试从public目录加载
                    context.assets.open("public/dict.txt")
                } catch (e2: Exception) {
                    Log.w(TAG, "无法找到dict.txt文件，使用示例数据")
                    throw e2
                }
            }
            
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var line: String?
            var id = 1
            var count = 0
            
            // A line that fails to parse, or throws while parsing, is skipped without using up an
            // id or a group slot. The ids and group numbers stay contiguous over the words that
            // were kept.
            while (reader.readLine().also { line = it } != null) {
                line?.let { currentLine ->
                    if (currentLine.trim().isNotEmpty()) { // 跳过空行
                        try {
                            val parsed = parseWordLine(currentLine)
                            if (parsed != null) {
                                // Words are grouped in fixed blocks of 20 in load order. Kept
                                // words 0–19 get category 1, word 20 starts category 2, and so on.
                                val categoryId = (count / 20) + 1 // 每20个单词为一组
                                
                                // 如果dict.txt中没有音标，将音标设为空字符串
                                words.add(
                                    Word(
                                        id = id++,
                                        word = parsed.word,
                                        chinese = parsed.chinese,
                                        phonetic = parsed.phonetic ?: "", // dict.txt中没有音标，使用空字符串
                                        partOfSpeech = parsed.partOfSpeech,
                                        categoryId = categoryId
                                    )
                                )
                                count++
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析单词失败: $currentLine", e)
                        }
                    }
                }
            }
            reader.close()
            
            Log.d(TAG, "成功加载 $count 个单词")
            // allWords is assigned before the empty check. With an empty file, the empty list is
            // replaced at once by the sample words.
            allWords = words
            
            if (words.isEmpty()) {
                Log.w(TAG, "没有加载到任何单词，使用示例数据")
                createSampleWords()
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载单词失败", e)
            // 使用示例数据作为后备
            createSampleWords()
        }
    }
    
    /**
     * 解析单词行
     */
    private data class ParsedWord(
        val word: String,
        val partOfSpeech: String,
        val chinese: String,
        val phonetic: String?
    )
    
    /**
     * Example: "12. apple - n. 苹果" loses "12. ", splits into "apple" and "n. 苹果", then the pattern
     * yields part of speech "n." and meaning "苹果". Only the first two " - " segments are read, and
     * any later ones are dropped.
     */
    private fun parseWordLine(line: String): ParsedWord? {
        if (line.trim().isEmpty()) return null
        
        // 移除开头的序号和点号
        var cleaned = line.trim()
        cleaned = cleaned.replace(Regex("^\\d+\\.?\\s*"), "")
        
        // 分割统一使用 " - " 分隔符
        val parts = cleaned.split(" - ")
        /**
         * A line without " - " gives a single part and is rejected. loadWords then skips it.
         */
        if (parts.size < 2) {
            return null
        }
        
        val word = parts[0].trim()
        val rest = parts[1].trim()
        
        // 解析词性和中文释义
        // 词性部分使用正则表达式提取：^([a-z]+\.?)
        val partOfSpeechPattern = Regex("^([a-z]+\\.?)\\s+(.+)$", RegexOption.IGNORE_CASE)
        /**
         * Any leading run of Latin letters, with an optional dot, followed by whitespace is taken
         * as the part of speech. With "apple - 苹果" nothing matches, so the whole rest becomes the
         * meaning.
         */
        val match = partOfSpeechPattern.find(rest)
        
        var partOfSpeech: String
        var chinese: String
        
        if (match != null) {
            partOfSpeech = match.groupValues[1].trim().lowercase()
            chinese = match.groupValues[2].trim()
        } else {
            // 如果没有匹配到词性，整段作为中文释义
            partOfSpeech = ""
            chinese = rest
        }
        
        return ParsedWord(
            word = word,
            partOfSpeech = partOfSpeech,
            chinese = chinese,
            phonetic = null // dict.txt中没有音标信息
        )
    }
    
    /**
     * Used as the fallback in init and loadWords. All five words share category 1 and have no
     * phonetic.
     */
    private fun createSampleWords() {
        allWords = listOf(
            Word(1, "apple", "苹果", "", "n.", 1),
            Word(2, "banana", "香蕉", "", "n.", 1),
            Word(3, "cat", "猫", "", "n.", 1),
            Word(4, "dog", "狗", "", "n.", 1),
            Word(5, "elephant", "大象", "", "n.", 1)
        )
    }

    /**
     * This matches the categoryId assigned at load time, which always comes from blocks of 20. It
     * does not depend on the groupSize given to getCategories.
     */
    fun getWordsByCategory(categoryId: Int): List<Word> {
        return allWords.filter { it.categoryId == categoryId }
    }

    fun addWrongWord(wordId: Int) {
        updateWrongWord(wordId)
    }

    /**
     * Each call adds the word to mastered_words and raises its completion counter, as two separate
     * asynchronous edits. With removeFromWrongWords = false, the word leaves the wrong-word list
     * only when the counter reaches 10, for example on the 10th call and every call after.
     */
    fun markAsMastered(wordId: Int, removeFromWrongWords: Boolean = true) {
        // 将单词标记为已掌握（无论是否在错题本中）
        val currentMastered = prefs.getStringSet("mastered_words", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentMastered.add(wordId.toString())
        prefs.edit().putStringSet("mastered_words", currentMastered).apply()
        
        // 增加完成次数
        val key = "word_${wordId}_completed_count"
        val currentCount = prefs.getInt(key, 0)
        val newCount = currentCount + 1
        prefs.edit().putInt(key, newCount).apply()
        
        Log.d(TAG, "单词 $wordId 完成次数: $newCount")
        
        // 如果是从错题本复习，或者完成次数达到10次，则从错题本中移除
        if (removeFromWrongWords || newCount >= 10) {
            if (newCount >= 10) {
                Log.d(TAG, "单词 $wordId 完成次数达到10次，自动从错题本移除")
            }
            // Removing a word that is not in the wrong list still rewrites both wrong-word records
            // unchanged.
            removeWrongWord(wordId)
        }
    }

    /**
     * Reads the same per-word counter that markAsMastered increments. It is 0 for words never
     * completed.
     */
    fun getCompletedCount(wordId: Int): Int {
        val key = "word_${wordId}_completed_count"
        return prefs.getInt(key, 0)
    }

    /**
     * The values are stored exactly as given, with no check against the real group size.
     * getCategoryProgress later treats a stored total of 0 as unset.
     */
    fun updateProgress(categoryId: Int, masteredCount: Int, totalCount: Int) {
        // 使用commit()而不是apply()，确保数据立即保存
        val editor = prefs.edit()
        editor.putInt("category_${categoryId}_mastered", masteredCount)
        editor.putInt("category_${categoryId}_total", totalCount)
        // 使用commit()确保同步保存，避免数据丢失
        editor.commit()
    }

    data class Category(
        val id: Int,
        val name: String,
        val words: List<Word>,
        val total: Int
    )

    /**
     * groupSize must be positive, because with 0 endIndex never moves past index. Example: 45
     * words with size 20 give levels 1–3 named 第1组–第3组, holding 20, 20 and 5 words. Each words
     * list is a subList view over allWords.
     */
    fun getCategories(groupSize: Int): List<Category> {
        // 使用缓存避免重复计算
        cachedCategories?.let { cached ->
            if (cachedGroupSize == groupSize) {
                Log.d(TAG, "getCategories: 使用缓存，共 ${cached.size} 个关卡")
                return cached
            }
        }
        
        Log.d(TAG, "getCategories: 总单词数=${allWords.size}, 每组大小=$groupSize")
        val categories = mutableListOf<Category>()
        var categoryId = 1
        var index = 0
        
        while (index < allWords.size) {
            val endIndex = minOf(index + groupSize, allWords.size)
            val groupWords = allWords.subList(index, endIndex)
            Log.d(TAG, "创建关卡 $categoryId: 单词索引 $index-$endIndex, 单词数=${groupWords.size}")
            categories.add(
                Category(
                    id = categoryId++,
                    name = "第${categoryId - 1}组",
                    words = groupWords,
                    total = groupWords.size
                )
            )
            index = endIndex
        }
        
        // 缓存结果
        cachedCategories = categories
        cachedGroupSize = groupSize
        
        Log.d(TAG, "getCategories: 共创建 ${categories.size} 个关卡（已缓存）")
        return categories
    }

    /**
     * The percentage is truncated toward zero, for example 1 of 3 gives 33. A zero total gives 0
     * instead of dividing by zero.
     */
    data class CategoryProgress(val completed: Int, val total: Int) {
        val percentage: Int
            get() = if (total == 0) 0 else (completed * 100.0 / total).toInt()
    }

    /**
     * The stored mastered count is used as given. Only a missing or zero total is filled in from
     * the level layout, always using groups of 20.
     */
    fun getCategoryProgress(categoryId: Int): CategoryProgress {
        val completed = prefs.getInt("category_${categoryId}_mastered", 0)
        var total = prefs.getInt("category_${categoryId}_total", 0)
        
        // 如果total为0，尝试从categories中获取实际的总数
        if (total == 0) {
            val cached = cachedCategories
            if (cached != null && cachedGroupSize == 20) {
                val category = cached.find { it.id == categoryId }
                if (category != null) {
                    total = category.total
                }
            } else {
                // 如果没有缓存，重新计算
                val categories = getCategories(20)
                val category = categories.find { it.id == categoryId }
                if (category != null) {
                    total = category.total
                }
            }
        }
        
        return CategoryProgress(completed, total)
    }

    data class WrongWordInfo(
        val wordId: Int,
        val wrongCount: Int,
        val lastWrongTime: Long,
        val nextReviewTime: Long
    )

    /**
     * The JSON detail list is preferred. If it is absent, unparsable before its first entry, or an
     * empty array, entries are rebuilt from the ID set with count 1, the current time and
     * nextReviewTime 0. If parsing fails partway, the entries read so far are kept.
     */
    fun getWrongWords(): List<WrongWordInfo> {
        val wrongWordSet = prefs.getStringSet("wrong_words", mutableSetOf()) ?: mutableSetOf()
        val wrongWords = mutableListOf<WrongWordInfo>()
        
        // 如果有详细信息，从详细信息读取
        val detailJson = prefs.getString("wrong_words_detail", null)
        if (detailJson != null) {
            try {
                val jsonArray = JSONArray(detailJson)
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    wrongWords.add(WrongWordInfo(
                        wordId = jsonObj.getInt("wordId"),
                        wrongCount = jsonObj.getInt("wrongCount"),
                        lastWrongTime = jsonObj.getLong("lastWrongTime"),
                        nextReviewTime = if (jsonObj.has("nextReviewTime")) jsonObj.getLong("nextReviewTime") else 0L
                    ))
                }
            } catch (e: Exception) {
                // 解析失败，使用简单方式
            }
        }
        
        // 如果没有详细信息，创建默认信息
        if (wrongWords.isEmpty()) {
            wrongWordSet.forEach { wordId ->
                wordId.toIntOrNull()?.let { id ->
                    wrongWords.add(WrongWordInfo(
                        wordId = id,
                        wrongCount = 1,
                        lastWrongTime = System.currentTimeMillis(),
                        nextReviewTime = 0L
                    ))
                }
            }
        }
        
        return wrongWords
    }
    
    /**
     * Writes asynchronously with apply. A JSON error is logged and leaves the stored detail as it
     * was.
     */
    private fun saveWrongWordsDetail(wrongWords: List<WrongWordInfo>) {
        try {
            val jsonArray = JSONArray()
            wrongWords.forEach { info ->
                val jsonObj = JSONObject()
                jsonObj.put("wordId", info.wordId)
                jsonObj.put("wrongCount", info.wrongCount)
                jsonObj.put("lastWrongTime", info.lastWrongTime)
                jsonObj.put("nextReviewTime", info.nextReviewTime)
                jsonArray.put(jsonObj)
            }
            prefs.edit().putString("wrong_words_detail", jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存错题详情失败", e)
        }
    }

    /**
     * The updated entry is removed and appended again, so the most recently missed word is always
     * last. Example: a word at count 2 becomes count 3 with its next review three days from now.
     */
    fun updateWrongWord(wordId: Int) {
        val wrongWords = getWrongWords().toMutableList()
        val existing = wrongWords.find { it.wordId == wordId }
        
        if (existing != null) {
            // 更新错误次数和复习时间
            val newWrongCount = existing.wrongCount + 1
            val nextReviewTime = calculateNextReviewTime(newWrongCount)
            wrongWords.remove(existing)
            wrongWords.add(WrongWordInfo(
                wordId = wordId,
                wrongCount = newWrongCount,
                lastWrongTime = System.currentTimeMillis(),
                nextReviewTime = nextReviewTime
            ))
        } else {
            // 新增错题
            val nextReviewTime = calculateNextReviewTime(1)
            wrongWords.add(WrongWordInfo(
                wordId = wordId,
                wrongCount = 1,
                lastWrongTime = System.currentTimeMillis(),
                nextReviewTime = nextReviewTime
            ))
        }
        
        saveWrongWordsDetail(wrongWords)
        // 也保存ID集合（兼容旧代码）
        val wrongWordSet = wrongWords.map { it.wordId.toString() }.toMutableSet()
        // The ID set is rebuilt from the same list just saved as JSON, so both records hold the
        // same words.
        prefs.edit().putStringSet("wrong_words", wrongWordSet).apply()
    }
    
    private fun calculateNextReviewTime(wrongCount: Int): Long {
        // 错误次数越多，复习间隔越长
        val intervals = mapOf(
            1 to 3600_000L,      // 1小时（第1次错误后）
            2 to 86400_000L,     // 1天（第2次错误后）
            3 to 259200_000L,    // 3天（第3次错误后）
            4 to 604800_000L     // 7天（第4次错误后）
            // 第5次及以后：沿用7天
        )
        // Counts above 4 fall back to the 7-day interval, so a sixth miss also schedules seven
        // days ahead. A count below 1 would also get 7 days.
        val interval = intervals[wrongCount] ?: intervals[4]!!
        return System.currentTimeMillis() + interval
    }
    
    /**
     * A word is due once its review time has passed. Entries with time 0, such as those rebuilt
     * from the ID set, are always due.
     */
    fun getReviewWords(): List<WrongWordInfo> {
        val now = System.currentTimeMillis()
        return getWrongWords().filter { it.nextReviewTime <= now || it.nextReviewTime == 0L }
    }

    fun removeWrongWord(wordId: Int) {
        val wrongWords = getWrongWords().toMutableList()
        wrongWords.removeAll { it.wordId == wordId }
        saveWrongWordsDetail(wrongWords)
        val wrongWordSet = wrongWords.map { it.wordId.toString() }.toMutableSet()
        prefs.edit().putStringSet("wrong_words", wrongWordSet).apply()
    }

    data class StudyStats(
        val totalMastered: Int,
        val totalWrong: Int,
        val todayCount: Int,
        val last7Days: List<DayStudyData>
    )

    data class DayStudyData(
        val date: String,
        val count: Int
    )

    /**
     * Every step has its own fallback, and the outer catch returns all-zero stats with an empty
     * week list. Callers therefore never see an exception from here.
     */
    fun getStudyStats(): StudyStats {
        return try {
            val masteredSet = prefs.getStringSet("mastered_words", mutableSetOf())
            val totalMastered = masteredSet?.size ?: 0
            
            val totalWrong = try {
                getWrongWords().size
            } catch (e: Exception) {
                Log.e(TAG, "获取错题列表失败", e)
                0
            }
            
            // 格式化日期，确保格式正确
            val todayStr = try {
                DateFormat.format("yyyy-MM-dd", Date()).toString()
            } catch (e: Exception) {
                Log.e(TAG, "格式化日期失败", e)
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            }
            val todayCount = prefs.getInt("study_count_$todayStr", 0)
            
            // 获取最近7天的数据
            val last7Days = mutableListOf<DayStudyData>()
            try {
                val calendar = Calendar.getInstance()
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Produces seven entries from six days ago up to today, oldest first. The calendar
                // is reset to now on each pass, so each offset is counted from today and not added
                // up.
                for (i in 6 downTo 0) {
                    calendar.time = Date()
                    calendar.add(Calendar.DAY_OF_YEAR, -i)
                    val dateStr = dateFormat.format(calendar.time)
                    val count = prefs.getInt("study_count_$dateStr", 0)
                    last7Days.add(DayStudyData(dateStr, count))
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取近7天数据失败", e)
                // 如果失败，填充7天的空数据
                for (i in 6 downTo 0) {
                    last7Days.add(DayStudyData("", 0))
                }
            }
            
            StudyStats(totalMastered, totalWrong, todayCount, last7Days)
        } catch (e: Exception) {
            Log.e(TAG, "getStudyStats失败", e)
            e.printStackTrace()
            // 返回默认值，避免应用崩溃
            StudyStats(0, 0, 0, emptyList())
        }
    }

    /**
     * Counts add up under one key per calendar day, the same study_count_<date> key that
     * getStudyStats reads for today.
     */
    fun recordTodayStudy(count: Int) {
        val todayStr = DateFormat.format("yyyy-MM-dd", Date()).toString()
        val currentCount = prefs.getInt("study_count_$todayStr", 0)
        prefs.edit().putInt("study_count_$todayStr", currentCount + count).apply()
        Log.d(TAG, "记录今日学习: 之前=$currentCount, 新增=$count, 总计=${currentCount + count}")
    }

    companion object {
        private const val TAG = "WordDataManager"
        
        @Volatile
        private var INSTANCE: WordDataManager? = null

        /**
         * Double-checked locking: the unlocked read handles the common case, and the second check
         * inside synchronized stops two threads from each building an instance. Only the
         * application context is kept, so a passed Activity is not held.
         */
        fun getInstance(context: Context): WordDataManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WordDataManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
