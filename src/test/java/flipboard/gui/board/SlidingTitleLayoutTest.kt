/*
 * Tests SlidingTitleLayout against a real ViewPager with four blank pages. It covers title sizing
 * and margins, selected and unselected colors and indicator alpha, taps that change the page,
 * reuse of title views when elements are replaced, scrolling and cross-fading while the pager is
 * dragged, and applySlideOffset. strip() rebuilds the content view each time and moves the one
 * shared pager under the new strip. The Titles stub limits width for every index but 3, marks one
 * placeholder index, and gives index 1 a leading offset.
 */
package flipboard.gui.board

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.service.AppPreferences
import flipboard.toolbox.UiUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class SlidingTitleLayoutTest {
    private val black = 0xFF212121.toInt()
    private val gray = 0xFFBDBDBD.toInt()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val pager = ViewPager(activity).apply {
        id = 7
        // Each page is a bare View added to the container; the view itself serves as the page key,
        // which isViewFromObject compares by identity.
        adapter = object : PagerAdapter() {
            override fun getCount() = 4
            override fun isViewFromObject(v: View, o: Any) = v === o
            override fun instantiateItem(c: ViewGroup, p: Int) = View(c.context).also { c.addView(it) }
            override fun destroyItem(c: ViewGroup, p: Int, o: Any) = c.removeView(o as View)
        }
    }

    private class Titles(val titles: List<String>, val placeholder: Int = -1, val lead: Int = 0) : SlidingTitleLayout.TitleProvider {
        override val count get() = titles.size
        override fun getTitle(index: Int) = titles[index]
        override fun isWidthLimited(index: Int) = index != 3
        override fun isPlaceholder(index: Int) = index == placeholder
        override fun getLeadingOffset(index: Int) = if (index == 1) lead else 0
    }

    private fun strip(titles: Titles) = SlidingTitleLayout(activity).also {
        (pager.parent as? ViewGroup)?.removeView(pager)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(it, MATCH_PARENT, WRAP_CONTENT)
            addView(pager, MATCH_PARENT, MATCH_PARENT)
        })
        it.setPager(pager)
        it.setElements(titles)
        // Idling runs the layout and any work the strip posted, so title views and colors are
        // ready to assert.
        shadowOf(activity.mainLooper).idle()
    }

    /**
     * The title views are the children of the strip's first child.
     */
    private fun SlidingTitleLayout.titles() = (getChildAt(0) as ViewGroup).let { s -> (0 until s.childCount).map { s.getChildAt(it) } }
    /**
     * Pairs the title's text color with its indicator line's alpha, which together show the
     * selection state.
     */
    private fun View.state() = findViewById<TextView>(R.id.sliding_title_text_view)!!.currentTextColor to findViewById<View>(R.id.sliding_title_indicator_line)!!.alpha

    @Test
    fun titlesFollowARealPager() {
        val strip = strip(Titles(listOf("Home", "x".repeat(400), "", "News")))
        val titles = strip.titles()
        val lps = titles.map { it.layoutParams as ViewGroup.MarginLayoutParams }
        // These widths and margins hold for the w360dp configuration, so changing screen
        // qualifiers or dimensions changes the expected numbers.
        assertEquals(listOf(344, WRAP_CONTENT, 344, WRAP_CONTENT), lps.map { it.width })
        assertEquals(listOf(16, 0, 0, 0, 16, 16, 0, 0), lps.map { it.leftMargin } + lps.map { it.rightMargin })
        assertEquals(listOf(black to 1f, gray to 0f, gray to 0f, gray to 0f), titles.map { it.state() })
        assertEquals(0xFFE12828.toInt(), (titles[0].findViewById<View>(R.id.sliding_title_indicator_line)!!.background as ColorDrawable).color)

        titles[2].performClick()
        assertEquals(2, pager.currentItem)
        // Tapping the title of the current page again leaves the page unchanged.
        titles[2].performClick()
        assertEquals(2, pager.currentItem)

        strip.setElements(Titles(listOf("A", "B", "C")))
        // Replacing the elements reuses title views already created instead of inflating new ones.
        assertTrue(strip.titles().size == 3 && strip.titles().all { it in titles })
        // The pager is still on page 2, so the third of the new titles is the selected one.
        assertEquals(listOf(gray to 0f, gray to 0f, black to 1f), strip.titles().map { it.state() })
        strip.titles().first { (it.findViewById<TextView>(R.id.sliding_title_text_view)!!).text == "A" }.performClick()
        assertEquals(0, pager.currentItem)

        AppPreferences.getSharedPreferences().edit().putBoolean("pref_key_enable_rainbow_underline_in_home", true).commit()
        // With the rainbow preference on, a newly built strip gives its indicator something other
        // than a plain ColorDrawable.
        val rainbow = strip(Titles(listOf("A"))).titles()[0].findViewById<View>(R.id.sliding_title_indicator_line)!!.background
        assertTrue(rainbow !is ColorDrawable)
    }

    @Test
    fun pagingScrollsAndCrossFades() {
        val strip = strip(Titles(listOf("Home", "Sports", "Placeholder", "News"), placeholder = 2, lead = 40))
        // A title's left edge minus 16 is the scrollX the strip settles at when that page is
        // selected, as the setCurrentItem check confirms for page 2.
        val targets = strip.titles().map { it.left - 16 }
        pager.beginFakeDrag()
        pager.fakeDragBy(-UiUtil.getScreenWidth() / 4f)
        // A quarter-screen drag moves scrollX a quarter of the way to page 1's target, less its 40
        // leading offset: (targets[1] - 40) / 4.
        assertEquals((targets[1] - 40) / 4, strip.scrollX)
        // The outgoing title is 25% toward gray with indicator alpha .75, the incoming one 25%
        // toward black with alpha .25, and the third is untouched.
        assertEquals(listOf(UiUtil.blend(black, gray, .25f) to .75f, UiUtil.blend(gray, black, .25f) to .25f, gray to 0f),
            strip.titles().take(3).map { it.state() })
        pager.endFakeDrag()

        pager.setCurrentItem(2, false)
        assertEquals(targets[2], strip.scrollX)
        // The placeholder title stays gray with no indicator even though its page is selected.
        assertEquals(gray to 0f, strip.titles()[2].state())
        pager.beginFakeDrag()
        pager.fakeDragBy(UiUtil.getScreenWidth() / 4f)
        // Dragging back a quarter from the placeholder page lifts page 1 by .25, while the
        // placeholder itself never brightens.
        assertEquals(listOf(gray to 0f, UiUtil.blend(black, gray, .75f) to .25f, gray to 0f), strip.titles().take(3).map { it.state() })
    }

    @Test
    fun slideOffsetRules() {
        val strip = strip(Titles(listOf("A")))
        // Offset .5 with minimum scale .8 gives scale 1 - .5 * (1 - .8) = .9 about pivot 0, and
        // translation .5 * 100 = 50.
        strip.applySlideOffset(.5f, .8f, 100f)
        assertEquals(listOf(.9f, .9f, 0f, 50f), listOf(strip.scaleX, strip.scaleY, strip.pivotX, strip.translationX))
        assertEquals(View.VISIBLE, strip.visibility)
        // An offset this close to 1 hides the strip.
        strip.applySlideOffset(.999f, .8f, 100f)
        assertEquals(View.INVISIBLE, strip.visibility)
        val slid = listOf(strip.scaleX, strip.translationX)
        // Offsets above 1 leave scale and translation as they were.
        strip.applySlideOffset(1.5f, .5f, 10f)
        assertEquals(slid, listOf(strip.scaleX, strip.translationX))
        // A negative offset restores scale 1 and shows the strip again, with translationX at half
        // its width.
        strip.applySlideOffset(-.5f, .8f, 100f)
        assertEquals(listOf(1f, 1f, strip.width / 2f), listOf(strip.scaleX, strip.scaleY, strip.translationX))
        assertEquals(View.VISIBLE, strip.visibility)
    }
}
