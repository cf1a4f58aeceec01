package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView

/** An image view whose image takes one tint normally and another while pressed or selected. */
class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    fun setTintColors(normalColor: Int, pressedColor: Int) {
        imageTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(pressedColor, pressedColor, normalColor))
    }
}
