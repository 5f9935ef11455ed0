/*
 * Shows a splash layout for a fixed time, then opens HomeActivity and finishes itself shortly
 * afterwards. onCreate first returns early when this activity is not the root of its task, then
 * sets window flags and bar colors, inflates the splash and posts the delayed switch on handler.
 * onDestroy clears that handler, so leaving during the splash cancels the switch. A failure at
 * either stage is logged, shown in a toast and followed by finish().
 */
package com.bririvio.wordmaster

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 主Activity
 * 显示闪屏，然后跳转到HomeActivity
 */
class MainActivity : AppCompatActivity() {
    
    /** 闪屏结束后跳转主页的延迟任务投递到这里，onDestroy 时取消 */
    private val handler = Handler(Looper.getMainLooper())
    
    companion object {
        private const val TAG = "MainActivity"
        // Together with the 300 ms delay below, the splash activity finishes about 1800 ms after
        // onCreate.
        private const val SPLASH_DURATION = 1500L // 闪屏停留时间（毫秒）
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // When this instance sits above other activities in its task, it finishes before any
        // layout is set, so no splash is shown and no HomeActivity is started.
        if (!isTaskRoot) {
            // 如果不是任务栈的根，说明有其他 activity 在运行，直接 finish
            finish()
            return
        }
        
        // 设置全屏模式并启用延伸显示（Edge-to-Edge）
        // 不设置 FLAG_FULLSCREEN，让应用内容可以延伸到刘海区域
        try {
            // 只设置 Edge-to-Edge，不隐藏系统栏
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            // 设置状态栏和导航栏为白色
            window.statusBarColor = Color.WHITE
            window.navigationBarColor = Color.WHITE
            // 根据背景颜色设置状态栏图标颜色（白色背景用深色图标）
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            // true asks for dark status-bar icons, which stay readable on the white bar set above.
            windowInsetsController.isAppearanceLightStatusBars = true
        } catch (e: Exception) {
            Log.e(TAG, "设置全屏模式失败", e)
        }
        
        setContentView(R.layout.activity_splash)
        
        try {
            Log.d(TAG, "========== MainActivity onCreate 开始 ==========")
            Log.d(TAG, "显示闪屏，准备启动HomeActivity")
            
            // 闪屏延迟后跳转到主页
            handler.postDelayed({
                try {
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    Log.d(TAG, "HomeActivity已启动，准备finish MainActivity")
                    
                    // 延迟finish，确保HomeActivity已经显示
                    Handler(Looper.getMainLooper()).postDelayed({
                        finish()
                        Log.d(TAG, "========== MainActivity onCreate 完成 ==========")
                    }, 300)
                } catch (e: Exception) {
                    Log.e(TAG, "启动HomeActivity失败", e)
                    e.printStackTrace()
                    Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }, SPLASH_DURATION)
            
        } catch (e: Exception) {
            Log.e(TAG, "========== MainActivity onCreate 异常 ==========", e)
            e.printStackTrace()
            try {
                Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                Log.e(TAG, "无法显示Toast", ex)
            }
            // 即使出错也要尝试finish
            finish()
        }
    }
    
    override fun onDestroy() {
        // 闪屏期间退出（如按返回键）时取消待执行的跳转，不再打开主页
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
