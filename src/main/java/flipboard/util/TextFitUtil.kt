package flipboard.util

import android.widget.TextView
import kotlin.math.ceil

object TextFitUtil {
    /** Width in pixels of [text] on one line in the text view's paint (size, typeface). */
    @JvmStatic
    fun measureTextWidth(textView: TextView, text: CharSequence?): Int =
            if (text.isNullOrEmpty()) 0 else ceil(textView.paint.measureText(text, 0, text.length)).toInt()

    /**
     * Whether [textLength] characters of [textSize] px fit a box of [width] x [height] px in at most
     * [maxLines] lines, each line taking the size plus [lineSpace]. A character is taken as half the
     * text size wide, the average of a proportional font.
     */
    @JvmStatic
    fun fits(width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, lineSpace: Float): Boolean {
        if (textLength == 0) return true
        if (width <= 0 || textSize <= 0) return false
        val charsPerLine = maxOf(1, (width / (textSize * 0.5f)).toInt())
        val lines = (textLength + charsPerLine - 1) / charsPerLine
        return lines <= maxLines && lines * (textSize + lineSpace) <= height
    }
}
