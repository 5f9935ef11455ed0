package com.bririvio.wordmaster

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 主页：四张功能卡片（单词学习、复习、错词本、学习统计）
 */
class HomeActivity : AppCompatActivity() {

    data class CardData(val icon: String, val title: String, val desc: String)

    private val cards = listOf(
        CardData("📖", "单词学习", "每组20个单词"),
        CardData("🔁", "复习", "复习到期的错词"),
        CardData("📕", "错词本", "查看所有错词"),
        CardData("📊", "学习统计", "掌握情况与近7天")
    )

    private lateinit var adapter: HomeCardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // 平板（最短边 ≥ 600dp）每行4张卡片，手机每行2张
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        adapter = HomeCardAdapter(cards, isTablet) { }
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, if (isTablet) 4 else 2)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // 每次回到主页都刷新错词本的数量
        adapter.updateWrongWordsCount(WordDataManager.getInstance(this).getWrongWords().size)
    }
}
