package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base of views that measure and place their children by hand. Children carry margins
 * (MarginLayoutParams); a GONE child takes no room. The layout helpers place one child each and
 * return the height it takes, margins included.
 */
abstract class LayoutHelperView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    private val View.margins get() = layoutParams as MarginLayoutParams

    /** Measures a visible child against the whole space offered, its margins taken off. */
    protected fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    /** The measured height plus vertical margins; 0 when GONE. */
    protected fun View.measuredHeight(): Int = if (visibility == View.GONE) 0 else measuredHeight + margins.topMargin + margins.bottomMargin

    /** The measured width plus horizontal margins; 0 when GONE. */
    protected fun View.measuredWidth(): Int = if (visibility == View.GONE) 0 else measuredWidth + margins.leftMargin + margins.rightMargin

    /**
     * The room that [child] takes across a row (its measured width plus margins; 0 when GONE): what
     * a sibling beside it leaves free, and where a sibling that ends before it stops.
     */
    protected fun leftMargin(child: View): Int = child.measuredWidth()

    /** Places [child] with its top margin below [top], across [left]..[right] by [gravity]; returns its height. */
    protected fun layoutChild(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val y = top + child.margins.topMargin
        val x = horizontal(child, left, right, gravity)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return child.measuredHeight()
    }

    /** Places [child] with its bottom margin above [bottom], across [left]..[right] by [gravity]; returns its height. */
    protected fun layoutChildEnd(child: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val y = bottom - child.margins.bottomMargin - child.measuredHeight
        val x = horizontal(child, left, right, gravity)
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return child.measuredHeight()
    }

    /**
     * Places [child] against [right] (less its right margin), within [top]..[bottom] by the vertical
     * part of [gravity]; returns its height.
     */
    protected fun measuredHeightLayout(child: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val m = child.margins
        val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> bottom - m.bottomMargin - child.measuredHeight
            Gravity.CENTER_VERTICAL -> top + m.topMargin + (bottom - top - m.topMargin - m.bottomMargin - child.measuredHeight) / 2
            else -> top + m.topMargin
        }
        val x = right - m.rightMargin - child.measuredWidth
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        return child.measuredHeight()
    }

    private fun horizontal(child: View, left: Int, right: Int, gravity: Int): Int {
        val m = child.margins
        return when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.RIGHT -> right - m.rightMargin - child.measuredWidth
            Gravity.CENTER_HORIZONTAL -> left + m.leftMargin + (right - left - m.leftMargin - m.rightMargin - child.measuredWidth) / 2
            else -> left + m.leftMargin
        }
    }
}
