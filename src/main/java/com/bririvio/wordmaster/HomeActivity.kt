/*
 * Shows the app's four features as cards in a grid and turns a tap on a card into a dialog or a
 * StudyActivity launch. A tap is matched back to its position in cards, and onCardClick maps that
 * position to group study, review, the wrong-word book or the statistics dialog. Group study first
 * asks WordDataManager for groups of 20 and passes the chosen group's id as an extra. onResume
 * pushes the current wrong-word count into the adapter each time the screen comes back.
 */
package com.bririvio.wordmaster

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 主页：四张功能卡片（单词学习、复习、错词本、学习统计）
 */
class HomeActivity : AppCompatActivity() {

    data class CardData(val icon: String, val title: String, val desc: String)

    /**
     * Position in this list decides what a card opens, because onCardClick switches on the index 0
     * to 3; reordering the list changes the routing.
     */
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
        // indexOf compares by data-class equality, so the four distinct entries map back to
        // positions 0 to 3.
        adapter = HomeCardAdapter(cards, isTablet) { card -> onCardClick(cards.indexOf(card)) }
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, if (isTablet) 4 else 2)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // 每次回到主页都刷新错词本的数量
        adapter.updateWrongWordsCount(WordDataManager.getInstance(this).getWrongWords().size)
    }

    private fun onCardClick(index: Int) {
        when (index) {
            0 -> chooseGroup()
            1 -> openStudy(StudyActivity.MODE_REVIEW)
            2 -> openStudy(StudyActivity.MODE_WRONG)
            3 -> showStats()
        }
    }

    private fun chooseGroup() {
        val manager = WordDataManager.getInstance(this)
        val groups = manager.getCategories(20)
        // items keeps the order of groups, so the dialog's which index picks the matching group id
        // directly.
        val items = groups.map { group ->
            val progress = manager.getCategoryProgress(group.id)
            "${group.name}（${progress.completed}/${progress.total}）"
        }
        AlertDialog.Builder(this)
            .setTitle("选择单词组")
            .setItems(items.toTypedArray()) { _, which -> openStudy(StudyActivity.MODE_GROUP, groups[which].id) }
            .show()
    }

    private fun openStudy(mode: Int, groupId: Int = 0) {
        startActivity(
            Intent(this, StudyActivity::class.java)
                .putExtra(StudyActivity.EXTRA_MODE, mode)
                .putExtra(StudyActivity.EXTRA_GROUP_ID, groupId)
        )
    }

    private fun showStats() {
        val stats = WordDataManager.getInstance(this).getStudyStats()
        val days = stats.last7Days.joinToString("\n") { "${it.date}：${it.count} 个" }
        AlertDialog.Builder(this)
            .setTitle("学习统计")
            .setMessage("已掌握：${stats.totalMastered} 个\n错词：${stats.totalWrong} 个\n今日学习：${stats.todayCount} 个\n\n近7天：\n$days")
            .setPositiveButton("确定", null)
            .show()
    }
}
