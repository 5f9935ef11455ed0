/*
 * Plays a word's pronunciation by trying a cached MP3 in app storage first, then an audio link
 * looked up in a dictionary web API, then the caller's TTS fallback. play does its file and
 * network work on a new thread and posts every playback step back to the main thread, where
 * playFromFile or playFromUrl drives a MediaPlayer. Links that were found are kept in urlCache,
 * guarded by cacheLock, so later lookups of the same word skip the API while the process lives.
 * Downloads are saved in files named by sanitize, so later calls can play them without the
 * network.
 */
package com.bririvio.wordmaster

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.EOFException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * 单词发音：优先播放本地缓存的 MP3，没有则从 API 下载并缓存后播放，否则回退到系统 TTS。
 * 缓存目录：context.filesDir/pronunciation_cache/{sanitized_word}.mp3
 */
object PronunciationHelper {
    private const val TAG = "PronunciationHelper"
    private const val CACHE_DIR = "pronunciation_cache"
    /** 词典 API 的地址可由系统属性 wordmaster.dictionary.api 指向别处（如本机的替代服务） */
    private val API get() = System.getProperty("wordmaster.dictionary.api", "https://api.dictionaryapi.dev") + "/api/v2/entries/en/"
    /**
     * Timeouts are in milliseconds; downloads get a longer read timeout than the lookup request.
     */
    private const val CONNECT_TIMEOUT = 5000
    private const val READ_TIMEOUT = 6000
    private const val DOWNLOAD_READ_TIMEOUT = 10000

    /** 内存缓存 URL，避免同一单词重复请求 API */
    private val urlCache = mutableMapOf<String, String>()
    private val cacheLock = Any()

    /**
     * 播放单词发音。优先本地缓存，回退时调用 [fallbackToTts]。
     * @param onStartPlaying 实际开始播放时回调（在主线程）；回退 TTS 时不调用
     */
    fun play(context: Context, word: String, fallbackToTts: () -> Unit, onStartPlaying: (() -> Unit)? = null) {
        // Trimming and lowercasing make " Hello" and "hello" share one cache file and one urlCache
        // key.
        val trimmed = word.trim().lowercase()
        if (trimmed.isEmpty()) {
            Handler(Looper.getMainLooper()).post(fallbackToTts)
            return
        }
        // Disk and network calls run here because Android forbids network access on the main
        // thread.
        Thread {
            val appCtx = context.applicationContext
            val dir = File(appCtx.filesDir, CACHE_DIR)
            if (!dir.exists()) dir.mkdirs()
            val cacheFile = File(dir, "${sanitize(trimmed)}.mp3")
            if (cacheFile.exists()) {
                Handler(Looper.getMainLooper()).post {
                    playFromFile(cacheFile.absolutePath, onStartPlaying, fallbackToTts)
                }
                return@Thread
            }
            // The lock covers only the map read and the map write, not the request, so two threads
            // asking for the same new word can both query the API; the later write replaces the
            // earlier one.
            val audioUrl = synchronized(cacheLock) { urlCache[trimmed] } ?: run {
                try {
                    val encoded = URLEncoder.encode(trimmed, "UTF-8")
                    val url = URL(API + encoded)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = CONNECT_TIMEOUT
                    conn.readTimeout = READ_TIMEOUT
                    conn.setRequestProperty("Accept", "application/json")
                    if (conn.responseCode != 200) { conn.disconnect(); return@run null }
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val arr = JSONArray(response)
                    if (arr.length() == 0) return@run null
                    val entry = arr.getJSONObject(0)
                    val phonetics = entry.optJSONArray("phonetics") ?: return@run null
                    for (i in 0 until phonetics.length()) {
                        val phonetic = phonetics.optJSONObject(i) ?: continue
                        // With a null default, optString returns null when "audio" is absent, so
                        // both missing and blank links are skipped and the next phonetic is tried.
                        val audio = phonetic.optString("audio", null)
                        if (!audio.isNullOrBlank()) {
                            // A link without a scheme, such as one that begins with two slashes,
                            // gets "https:" prepended.
                            val full = if (audio.startsWith("http://") || audio.startsWith("https://")) audio else "https:$audio"
                            synchronized(cacheLock) { urlCache[trimmed] = full }
                            return@run full
                        }
                    }
                    null
                } catch (e: Exception) {
                    Log.w(TAG, "获取发音 URL 失败: $word", e)
                    null
                }
            }
            if (audioUrl != null) {
                downloadToCache(audioUrl, cacheFile)
                Handler(Looper.getMainLooper()).post {
                    // A failed or rejected download leaves no file, so the same link is streamed
                    // directly instead.
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        playFromFile(cacheFile.absolutePath, onStartPlaying, fallbackToTts)
                    } else {
                        playFromUrl(audioUrl, onStartPlaying, fallbackToTts)
                    }
                }
            } else {
                Handler(Looper.getMainLooper()).post(fallbackToTts)
            }
        }.start()
    }

    private fun sanitize(word: String): String {
        // Anything outside a-z and 0-9 becomes "_", and a word that changed gets its hash appended
        // so that "café" and "cafè" keep separate files. For example, "don't" becomes
        // "don_t_" followed by the hash.
        return word.replace(Regex("[^a-z0-9]"), "_").let { if (it == word) it else "${it}_${word.hashCode().toString(16)}" }
    }

    /**
     * @param onStartPlaying 实际开始播放时调用（主线程）
     */
    private fun playFromFile(path: String, onStartPlaying: (() -> Unit)?, fallbackToTts: () -> Unit) {
        try {
            // prepareAsync is called before the listeners are set; this works because the player,
            // created on the main thread, delivers its callbacks through the main looper, which
            // only happens after this block returns.
            MediaPlayer().apply {
                setDataSource(path)
                prepareAsync()
                setOnPreparedListener {
                    onStartPlaying?.invoke()
                    it.start()
                }
                setOnCompletionListener { it.release() }
                // Returning true marks the error as handled, so the completion listener is not
                // also called and the player is released only once.
                setOnErrorListener { mp, _, _ -> mp.release(); fallbackToTts(); true }
            }
        } catch (e: Exception) {
            Log.w(TAG, "播放缓存失败: $path", e)
            fallbackToTts()
        }
    }

    private fun playFromUrl(url: String, onStartPlaying: (() -> Unit)?, fallbackToTts: () -> Unit) {
        try {
            MediaPlayer().apply {
                setDataSource(url)
                prepareAsync()
                setOnPreparedListener {
                    onStartPlaying?.invoke()
                    it.start()
                }
                setOnCompletionListener { it.release() }
                setOnErrorListener { mp, _, _ -> mp.release(); fallbackToTts(); true }
            }
        } catch (e: Exception) {
            Log.w(TAG, "MediaPlayer 播放失败: $url", e)
            fallbackToTts()
        }
    }

    private fun downloadToCache(url: String, file: File) {
        // 先写入本线程的临时文件，完整后再改名：中断的下载不留下残缺的缓存，同时下载同一单词也互不干扰
        val part = File(file.parentFile, "${file.name}.${Thread.currentThread().id}.part")
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = DOWNLOAD_READ_TIMEOUT
            }
            // A reply other than 200 returns before anything is written, so no cache file is
            // created.
            if (conn.responseCode != 200) { conn.disconnect(); return }
            val size = conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // 连接中途断开时读到的字节数少于 Content-Length
            if (conn.contentLength >= 0 && size != conn.contentLength.toLong()) throw EOFException("$size/${conn.contentLength}")
            part.renameTo(file)
            Log.d(TAG, "已缓存: ${file.name}")
        } catch (e: Exception) {
            Log.w(TAG, "下载缓存失败: $url", e)
        } finally {
            // After a successful rename the part file no longer exists, so this delete only
            // removes what is left from failed or short downloads.
            part.delete()
        }
    }
}
