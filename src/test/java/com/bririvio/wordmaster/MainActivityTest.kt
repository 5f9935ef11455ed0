/*
 * Pins the splash screen's timing on Robolectric's paused main-looper clock: the home screen
 * starts at exactly 1500 ms and the splash finishes at 1800 ms. A splash that is not the task root
 * finishes at once and starts nothing, and backing out before the delay also starts nothing.
 */
package com.bririvio.wordmaster

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each call moves the clock on from where the last one stopped, so the steps in a test add up.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun splashOpensHomeAfter1500msAndFinishes300msLater() {
        // 只建到 onCreate：setup() 显示窗口时会把时钟推进一帧
        val splash = Robolectric.buildActivity(MainActivity::class.java).create().get()
        idleFor(1499)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleFor(1)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // 1500 + 299 = 1799 ms, one short of the finish; the next millisecond reaches 1800.
        idleFor(299)
        assertFalse(splash.isFinishing)
        idleFor(1)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashThatIsNotTaskRootFinishesAtOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        assertTrue(splash.isFinishing)
        idleFor(2000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun backDuringSplashOpensNothing() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().onBackPressedDispatcher.onBackPressed()
        controller.pause().stop().destroy()
        idleFor(2000)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
