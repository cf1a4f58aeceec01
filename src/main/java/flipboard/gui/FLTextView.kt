package flipboard.gui

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    /** Text with link spans (FeedItemTextFormatter's) takes taps on them. */
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        if (text is Spanned && text.getSpans(0, text.length, ClickableSpan::class.java).isNotEmpty()) {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Sets the text size in [unit] (a TypedValue.COMPLEX_UNIT_*) only when it differs, so that a
     * parent may call it while measuring without asking for another layout.
     */
    fun applyTextSize(unit: Int, size: Int) {
        val px = TypedValue.applyDimension(unit, size.toFloat(), resources.displayMetrics)
        if (px != textSize) setTextSize(unit, size.toFloat())
    }
}
