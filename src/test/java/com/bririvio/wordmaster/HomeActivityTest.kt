/*
 * Checks the home grid in Robolectric: four cards titled in order, no badges while there are no
 * wrong words, and after two wrong words plus a pause and resume, a badge reading 2 on the
 * wrong-word card only.
 */
package com.bririvio.wordmaster

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val manager = WordDataManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearProgress() = manager.prefs.edit().clear().commit().let { }

    private fun RecyclerView.text(position: Int, id: Int): TextView =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)

    @Test
    fun showsFourCardsAndBadgesTheWrongWordsCardOnlyWhenThereAreWrongWords() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val cards = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("单词学习", "复习", "错词本", "学习统计"), (0..3).map { cards.text(it, R.id.titleText).text.toString() })
        assertEquals(4, cards.adapter!!.itemCount)
        (0..3).forEach { assertEquals(View.GONE, cards.text(it, R.id.badgeText).visibility) }

        manager.addWrongWord(1)
        manager.addWrongWord(2)
        // Going through pause and resume calls onResume, which re-reads the wrong-word count into
        // the adapter.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, cards.text(2, R.id.badgeText).visibility)
        assertEquals("2", cards.text(2, R.id.badgeText).text.toString())
        listOf(0, 1, 3).forEach { assertEquals(View.GONE, cards.text(it, R.id.badgeText).visibility) }
    }
}
