/*
 * Runs the app's launch path inside Robolectric and saves the resulting screen as an image: the
 * splash activity is built, the virtual clock is moved on, and the activity it asked for is built
 * from that same intent, laid out and drawn into a bitmap.
 */
package com.bririvio.wordmaster

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * 应用的启动器（不是测试）：在 Robolectric 中代替宿主启动 MainActivity，等闪屏结束后启动它请求的
 * Activity，再把那一屏画成 PNG 写到 target/。运行：mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 1800 ms covers the 1500 ms start delay that MainActivityTest checks; with less,
        // nextStartedActivity is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(
            Class.forName(next.component!!.className).asSubclass(Activity::class.java), next
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("画面已保存: ${file.absolutePath}")
    }
}
