/*
 * Keeps a horizontally scrolling strip of page titles in step with a ViewPager. setPager registers
 * a page-change listener, and setElements builds one title view per provider entry, reusing views
 * from a pool. Tapping a title moves the pager to that index. As the pager scrolls,
 * scrollTitleStrip records the position and offset, scrolls to a target interpolated between
 * neighbouring titles, and blends text colour and underline alpha between them. setPager must run
 * before setElements, because setElements reads the pager's current item through a lateinit
 * property.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.service.AppPreferences
import flipboard.service.FlipboardSettings
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ObjectPool
import flipboard.toolbox.UiUtil
import flipboard.util.TextFitUtil

class SlidingTitleLayout : HorizontalScrollView {

    private lateinit var viewPager: ViewPager

    /**
     * Last page index handed to scrollTitleStrip, stored even when out of range, so onLayout can
     * replay it together with positionOffset.
     */
    private var position: Int = 0

    private var positionOffset: Float = 0f

    /**
     * slideOffset, minScale and slideDistance are stored by applySlideOffset so that onLayout can
     * reapply them once the width is known.
     */
    private var slideOffset: Float = 0f

    private var minScale: Float = 0f

    private var slideDistance: Float = 0f

    private val itemSpacing: Int = context.resources.getDimensionPixelSize(R.dimen.item_space_more)

    private val itemBorder: Int = context.resources
            .getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    private val itemLayoutRes: Int = R.layout.sliding_title

    private val selectedColor: Int = ColorUtil.getColor(context, R.color.black)

    private val unselectedColor: Int = ColorUtil.getColor(context, R.color.gray_light)

    /**
     * Read once at construction: the stored preference wins, and the settings flag is only the
     * default when no preference is saved.
     */
    private val rainbowUnderlineEnabled: Boolean =
            (AppPreferences.getSharedPreferences().getBoolean("pref_key_enable_rainbow_underline_in_home", FlipboardSettings.instance().EnableRainbowUnderlineInHome))

    private val floatEvaluator: FloatEvaluator = FloatEvaluator()

    private val titleStrip: LinearLayout

    private val recycledTitleViews: ObjectPool<Class<*>> = ObjectPool(1, 10)

    /**
     * Mirrors titleStrip's children in the same order, so an index here is also a page index for
     * scrollTitleStrip.
     */
    private val titleViews = mutableListOf<View>()

    /**
     * Starts with zero titles, so the strip stays empty until setElements is called.
     */
    private var elements: TitleProvider = EmptyTitleProvider()

    private val pageChangeListener = PageChangeListener()

    private val titleClickListener = TitleClickListener()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        this.titleStrip = LinearLayout(context)
        // Fixed left-to-right so child left edges grow with index, which the scroll targets in
        // scrollTitleStrip depend on.
        this.titleStrip.layoutDirection = View.LAYOUT_DIRECTION_LTR
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        addView(this.titleStrip)
    }

    internal inner class PageChangeListener : ViewPager.OnPageChangeListener {

        /**
         * Last state the pager reported, read by onPageSelected.
         */
        private var scrollState: Int = 0

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            with(this@SlidingTitleLayout) {
                val childCount = titleStrip.childCount
                // Unlike scrollTitleStrip's own guard, returning here leaves the stored position
                // and offset untouched.
                if (childCount == 0 || position < 0 || position >= childCount)
                    return

                scrollTitleStrip(position, positionOffset)
            }
        }

        override fun onPageScrollStateChanged(scrollState: Int) {
            this.scrollState = scrollState
        }

        override fun onPageSelected(position: Int) {
            // While dragging or settling, onPageScrolled already moves the strip, so only a
            // selection that arrives while idle jumps it straight to the page with offset 0.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                with(this@SlidingTitleLayout) {
                    scrollTitleStrip(position, 0f)
                }
            }
        }
    }

    private inner class TitleClickListener : View.OnClickListener {

        /**
         * Looks the tapped view up among the strip's children by identity, and does nothing if it
         * is not one of them.
         */
        override fun onClick(v: View?) {
            with(this@SlidingTitleLayout) {
                var index = 0
                val size = titleStrip.childCount
                while (index < size) {
                    if (v === titleStrip.getChildAt(index)) {
                        if (viewPager.currentItem != index) {
                            viewPager.currentItem = index
                        }
                        break
                    }
                    index++
                }
            }
        }
    }

    fun setPager(pager: ViewPager) {
        // Detaches from the previous pager so it no longer drives this strip.
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        viewPager = pager
    }

    fun setElements(elements: TitleProvider) {
        with(titleStrip) {
            // Each existing title goes back to the pool before removal so the loop below can reuse
            // it.
            for (i in 0 until childCount) {
                recycledTitleViews.release(View::class.java, getChildAt(i))
            }
            removeAllViews()
        }

        with(titleViews) {
            clear()

            val currentItem = viewPager.currentItem
            val count = elements.count

            for (i in 0 until count) {
                // Only freshly inflated views get the click listener; pooled views still carry the
                // one they were given when first inflated.
                var titleItem = recycledTitleViews.obtain(View::class.java, View::class.java)
                if (titleItem == null) {
                    titleItem = LayoutInflater.from(context).inflate(itemLayoutRes, titleStrip, false)
                    titleItem.setOnClickListener(titleClickListener)
                }
                val textView: TextView = titleItem.findViewById(R.id.sliding_title_text_view)
                val indicatorLine = titleItem.findViewById<View>(R.id.sliding_title_indicator_line)

                val title = elements.getTitle(i)
                val layoutParams = titleItem.layoutParams as ViewGroup.MarginLayoutParams

                // For example, a 1080 px screen with a 48 px border gives 1032 px.
                val desiredWidth = UiUtil.getScreenWidth() - itemBorder

                // Only width-limited titles that fit get the fixed width; all others wrap their content
                if (elements.isWidthLimited(i) && TextFitUtil.measureTextWidth(textView, title) <= desiredWidth) {
                    layoutParams.width = desiredWidth
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Only the first title gets the leading border, so the strip starts itemBorder
                // from the left.
                layoutParams.leftMargin = if (i == 0) itemBorder else 0
                // Empty or null titles and the last title get no right margin, which leaves no
                // stray gap after them.
                layoutParams.rightMargin = if (title.isNullOrEmpty() || i == count - 1) 0 else itemSpacing

                textView.text = title
                // Starts in the settled state for the current page (offset 0), matching what
                // scrollTitleStrip would paint.
                textView.setTextColor(if (i == currentItem) selectedColor else unselectedColor)
                indicatorLine.background = ColorUtil.getDrawable(context, if (rainbowUnderlineEnabled) R.drawable.rainbow_underline else R.color.brand_red)
                indicatorLine.alpha = if (i == currentItem) 1f else 0f

                titleStrip.addView(titleItem)
                add(titleItem)
            }
        }

        // Assigned only after the loop, which works from the parameter throughout.
        this.elements = elements
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::viewPager.isInitialized) {
            // Re-syncs to the pager's current page; onLayout replays this once the children have
            // real positions.
            scrollTitleStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Child left edges are only valid after layout, so the last scroll is recomputed here, and
        // the slide is reapplied because its translation depends on width.
        scrollTitleStrip(position, positionOffset)
        applySlideOffset(slideOffset, minScale, slideDistance)
    }

    private fun scrollTitleStrip(position: Int, positionOffset: Float) {
        this.position = position
        this.positionOffset = positionOffset

        val childCount = titleStrip.childCount
        if (childCount == 0 || position < 0 || position >= childCount)
            return

        val selectedView = titleStrip.getChildAt(position)
        // Places the title itemBorder plus its leading offset from the view's left edge, e.g. a
        // child left of 300 with a 48 px border and zero offset gives 252.
        var targetPosition = selectedView.left - itemBorder - elements.getLeadingOffset(position)

        // Interpolate the scroll position between the current and the next title
        val nextPosition = position + 1
        if (nextPosition < childCount) {
            val nextView = titleStrip.getChildAt(nextPosition)
            val nextTargetPosition = nextView.left - itemBorder - elements.getLeadingOffset(nextPosition)
            // With next target 552 and offset 0.25 this gives 252 + 0.25 × 300 = 327.
            targetPosition = floatEvaluator.evaluate(positionOffset, targetPosition, nextTargetPosition).toInt()
        }

        // HorizontalScrollView.scrollTo clamps this to the scrollable range, so targets near
        // either end stop at the edge.
        scrollTo(targetPosition, 0)

        with(titleViews) {
            forEachIndexed { i, titleItem ->
                with(titleItem) {
                    val textView: TextView = findViewById(R.id.sliding_title_text_view)
                    val indicatorLine = findViewById<View>(R.id.sliding_title_indicator_line)

                    // Placeholders skip the blend and fall through to the unselected look.
                    if (!elements.isPlaceholder(i)) {
                        if (i == position) {
                            textView.setTextColor(UiUtil.blend(selectedColor, unselectedColor, positionOffset))
                            // At offset 0.25 the current underline is at 0.75 alpha and the next
                            // one at 0.25, so together they always sum to 1.
                            indicatorLine.alpha = 1 - positionOffset
                            // Skips to the next item so the reset below does not overwrite the
                            // blend.
                            return@forEachIndexed
                        } else if (i == position + 1) {
                            textView.setTextColor(UiUtil.blend(unselectedColor, selectedColor, positionOffset))
                            indicatorLine.alpha = positionOffset
                            return@forEachIndexed
                        }
                    }

                    // Every title other than the current and next one is reset, clearing any
                    // leftover highlight from earlier positions.
                    textView.setTextColor(unselectedColor)
                    indicatorLine.alpha = 0f
                }
            }
        }
    }

    fun applySlideOffset(slideOffset: Float, minScale: Float, slideDistance: Float) {
        this.slideOffset = slideOffset
        this.minScale = minScale
        this.slideDistance = slideDistance
        // Zero or negative offsets show the strip at full size, shifted right by the offset times
        // the width; −0.5 on a 400 px view gives 200 px.
        if (slideOffset <= 0f) {
            scaleX = 1f
            scaleY = 1f
            translationX = -slideOffset * width
            visibility = View.VISIBLE
        } else if (0f < slideOffset && slideOffset <= 1f) {
            // Shrink toward minScale and slide along while the offset grows; hide once fully slid out
            val scale = floatEvaluator.evaluate(slideOffset, 1f, minScale)
            // Pivot at the left edge, so the strip shrinks toward its left side.
            pivotX = 0f
            scaleX = scale
            scaleY = scale
            translationX = slideOffset * slideDistance
            // Hidden just short of 1 so a float offset that never reaches exactly 1 still hides
            // the strip.
            visibility = if (slideOffset >= 0.999f) View.INVISIBLE else View.VISIBLE
        }
    }

    /** The titles of the pager's pages, as the caller hands them in. */
    interface TitleProvider {
        /**
         * Number of title views setElements builds, one per page index.
         */
        val count: Int

        /**
         * A null or empty title still gets a view, but without a right margin.
         */
        fun getTitle(index: Int): CharSequence?

        /** Whether the title gets the fixed width (the screen's less the border) when it fits. */
        fun isWidthLimited(index: Int): Boolean

        /** Whether the title always shows unselected. */
        fun isPlaceholder(index: Int): Boolean

        /** Pixels to leave before the title when the strip scrolls to it. */
        fun getLeadingOffset(index: Int): Int
    }

    /**
     * Default provider with no titles, so setElements builds nothing and scrollTitleStrip never
     * consults it.
     */
    class EmptyTitleProvider : TitleProvider {

        override val count: Int
            get() = 0

        override fun getTitle(index: Int): CharSequence? {
            return ""
        }

        override fun isWidthLimited(index: Int): Boolean {
            return false
        }

        override fun isPlaceholder(index: Int): Boolean {
            return false
        }

        override fun getLeadingOffset(index: Int): Int {
            return 0
        }
    }
}
