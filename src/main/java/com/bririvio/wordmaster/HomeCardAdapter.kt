/*
 * Shows the home screen's fixed list of cards in a RecyclerView, makes each card slightly taller
 * than it is wide, and reports taps to the caller. onBindViewHolder passes each card to
 * CardViewHolder.bind, which fills in the icon, title, optional description and badge, then posts
 * a height fix that runs once the view has been measured. The only mutable state is
 * wrongWordsCount, which updateWrongWordsCount sets from outside; the badge appears only on the
 * card at position 2 and only while that count is positive.
 */
package com.bririvio.wordmaster

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class HomeCardAdapter(
    private val cards: List<HomeActivity.CardData>,
    private val isTablet: Boolean,
    private val onItemClick: (HomeActivity.CardData) -> Unit
) : RecyclerView.Adapter<HomeCardAdapter.CardViewHolder>() {
    
    /**
     * Starts at 0, so no badge shows until updateWrongWordsCount is called with a positive count.
     */
    private var wrongWordsCount: Int = 0
    
    fun updateWrongWordsCount(count: Int) {
        wrongWordsCount = count
        // Only position 2 is rebound because it is the only position where showBadge can be true.
        notifyItemChanged(2) // 更新错词本卡片（位置2）
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_card, parent, false)
        return CardViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        // 只为错词本（位置2）显示badge
        val showBadge = position == 2 && wrongWordsCount > 0
        holder.bind(card, isTablet, showBadge, wrongWordsCount)
        
        // 计算宽度后设置高度（高度 = 宽度 × 1.1）
        holder.itemView.post {
            val width = holder.itemView.width
            if (width > 0) {
                val layoutParams = holder.itemView.layoutParams
                // 设置高度为宽度加长 10%
                layoutParams.height = maxOf(width, (width * 1.1f).toInt())
                holder.itemView.layoutParams = layoutParams
                // 强制显示描述文本（即使为空也要保持布局一致）
                val descText = holder.itemView.findViewById<TextView>(R.id.descText)
                if (descText != null) {
                    descText.visibility = View.VISIBLE
                }
            }
        }
        
        // Set on every bind so that the listener captures the card now shown in this recycled
        // holder.
        holder.itemView.setOnClickListener {
            onItemClick(card)
        }
    }
    
    override fun getItemCount() = cards.size
    
    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val iconText: TextView = itemView.findViewById(R.id.iconText)
        private val titleText: TextView = itemView.findViewById(R.id.titleText)
        private val descText: TextView = itemView.findViewById(R.id.descText)
        private val badgeText: TextView = itemView.findViewById(R.id.badgeText)
        
        fun bind(card: HomeActivity.CardData, isTablet: Boolean, showBadge: Boolean, badgeCount: Int) {
            iconText.text = card.icon
            titleText.text = card.title
            // 强制显示标题
            titleText.visibility = View.VISIBLE
            
            // 有描述时显示描述文本
            if (card.desc.isNotEmpty()) {
                descText.text = card.desc
                descText.visibility = View.VISIBLE
            } else {
                // 描述为空时隐藏
                descText.visibility = View.GONE
            }
            
            // 平板上使用更大的字体
            val iconSize = if (isTablet) 48f else 40f  // emoji大小
            val titleSize = if (isTablet) 20f else 18f  // 标题大小
            val descSize = if (isTablet) 14f else 12f  // 描述大小
            
            // Kotlin's textSize setter goes through TextView.setTextSize(float), so these values
            // are in sp.
            iconText.textSize = iconSize
            titleText.textSize = titleSize
            // 标题是深灰色 (#323233)
            titleText.setTextColor(0xFF323233.toInt())
            titleText.setTypeface(null, Typeface.BOLD)  // 标题加粗
            descText.textSize = descSize
            // 描述是灰色 (#646566)
            descText.setTextColor(0xFF646566.toInt())
            
            // 显示badge（错词本）
            if (showBadge) {
                badgeText.visibility = View.VISIBLE
                badgeText.text = badgeCount.toString()
            } else {
                badgeText.visibility = View.GONE
            }
            
            // 添加调试信息
            Log.d("HomeCardAdapter", "绑定卡片: ${card.title}, 描述: ${card.desc}, 描述可见: ${descText.visibility}")
        }
    }
}
