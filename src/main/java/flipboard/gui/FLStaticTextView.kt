package flipboard.gui

import android.content.Context
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text view that cuts its text to the lines that fit the height it is given (and at most the
 * line limit of [setEllipsisOptions]) and ends the last shown line with an ellipsis.
 */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    /** The whole text as last set; what shows may be a shortened copy. Set from TextView's constructor on. */
    private lateinit var fullText: CharSequence
    private var shortening = false
    private var ellipsis: CharSequence? = null
    private var ellipsisColor = 0
    private var lineLimit = 0

    init {
        if (!::fullText.isInitialized) fullText = text
    }

    /**
     * [ellipsis] ends a cut text (null: "…"), drawn in [ellipsisColor] (0: the text colour);
     * [maxLines] limits the lines shown (0: as many as fit).
     */
    fun setEllipsisOptions(ellipsis: CharSequence?, ellipsisColor: Int, maxLines: Int) {
        this.ellipsis = ellipsis
        this.ellipsisColor = ellipsisColor
        lineLimit = maxLines
        requestLayout()
    }

    fun setLineSpacingMultiplier(multiplier: Float) = setLineSpacing(lineSpacingExtra, multiplier)

    fun setTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (!shortening) fullText = text ?: ""
        super.setText(text, type)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0 && fullText.isNotEmpty()) {
            val whole = StaticLayout.Builder.obtain(fullText, 0, fullText.length, paint, width)
                    .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).setIncludePad(includeFontPadding).build()
            var fit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else maxOf(1, (MeasureSpec.getSize(heightMeasureSpec) - compoundPaddingTop - compoundPaddingBottom) / maxOf(1, lineHeight))
            if (lineLimit > 0) fit = minOf(fit, lineLimit)
            val shown = if (whole.lineCount <= fit) fullText else shorten(whole, fit)
            // Set only when it changes, so the next pass finds the same text and asks for no layout.
            if (!TextUtils.equals(shown, text)) {
                shortening = true
                setText(shown)
                shortening = false
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** The text up to [lines] lines, the last one cut so that the ellipsis fits after it. */
    private fun shorten(whole: Layout, lines: Int): CharSequence {
        val mark = ellipsis ?: "\u2026"
        val start = whole.getLineStart(lines - 1)
        var end = whole.getLineEnd(lines - 1)
        val room = whole.width - paint.measureText(mark, 0, mark.length)
        while (end > start && paint.measureText(fullText, start, end) > room) end--
        val cut = SpannableStringBuilder(fullText, 0, end)
        while (cut.isNotEmpty() && cut[cut.length - 1].isWhitespace()) cut.delete(cut.length - 1, cut.length)
        val from = cut.length
        cut.append(mark)
        if (ellipsisColor != 0) cut.setSpan(ForegroundColorSpan(ellipsisColor), from, cut.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return cut
    }
}
