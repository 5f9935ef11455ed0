/*
 * Drives PronunciationHelper against a local HTTP server that plays the dictionary API, counting
 * requests to tell a cache hit from a lookup. Each case ends in one of the two callbacks: a blank
 * word goes straight to TTS, and a cached file plays with no request. A known word costs an entry
 * request plus an audio request and leaves the clip in the cache, a cut-short download falls back
 * to TTS without a cache file, and an unknown word costs one request before TTS.
 */
package com.bririvio.wordmaster

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PronunciationHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server handles requests on its own thread while the test reads the count, hence an
     * atomic counter.
     */
    private val requests = AtomicInteger()
    private val clip = byteArrayOf(1, 2, 3)
    private lateinit var server: HttpServer
    private var spoken = false
    private var started = false

    /** 本机的词典 API：只认识 book 和 drop；drop 的音频答应 100 字节，只送出 3 字节连接就断了 */
    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            val path = exchange.requestURI.path
            // The first phonetics entry has an empty audio URL and the second a real one, so the
            // book case plays only if the empty one is passed over.
            val body = when (path) {
                "/api/v2/entries/en/book", "/api/v2/entries/en/drop" ->
                    """[{"phonetics":[{"audio":""},{"audio":"http://127.0.0.1:${server.address.port}/audio/${path.substringAfterLast('/')}"}]}]""".toByteArray()
                "/audio/book", "/audio/drop" -> clip
                else -> null
            }
            // For /audio/drop the header promises 100 bytes but only 3 are written before the
            // exchange closes; -1 tells HttpServer there is no body, which is used for the 404.
            val length = if (path == "/audio/drop") 100L else body?.size?.toLong() ?: -1
            exchange.sendResponseHeaders(if (body == null) 404 else 200, length)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        System.setProperty("wordmaster.dictionary.api", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() = server.stop(0)

    private fun cacheFile(word: String) = File(context.filesDir, "pronunciation_cache/$word.mp3")

    private fun play(word: String) {
        PronunciationHelper.play(context, word, fallbackToTts = { spoken = true }, onStartPlaying = { started = true })
        val deadline = System.currentTimeMillis() + 10_000
        while (!spoken && !started && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Callbacks posted to the main looper run only when it is idled; the 10 s deadline
            // ends the wait if neither flag is ever set.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun playable(file: File) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))

    @Test
    fun blankWordGoesToTts() {
        play("  ")
        assertTrue(spoken)
        assertEquals(0, requests.get())
    }

    @Test
    fun cachedFileIsPlayedWithoutARequest() {
        cacheFile("cat").apply { parentFile!!.mkdirs(); writeBytes(clip) }
        playable(cacheFile("cat"))
        play("Cat ")
        assertTrue(started)
        assertEquals(0, requests.get())
    }

    @Test
    fun wordTheServerKnowsIsDownloadedIntoTheCacheAndPlayed() {
        playable(cacheFile("book"))
        play("book")
        assertTrue(started)
        assertArrayEquals(clip, cacheFile("book").readBytes())
        assertEquals(2, requests.get())
    }

    @Test
    fun downloadCutShortLeavesNoCacheFile() {
        play("drop")
        assertTrue(spoken)
        assertFalse(cacheFile("drop").exists())
    }

    @Test
    fun wordTheServerDoesNotKnowGoesToTts() {
        play("qwerty")
        assertTrue(spoken)
        assertEquals(1, requests.get())
    }
}
