package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view (GONE) when the text is null or empty. */
fun setTextOrGone(textView: TextView, text: CharSequence?) = ColorUtil.setTextOrGone(textView, text)

/** Shows the text, or makes the view INVISIBLE (keeping its room) when the text is null or empty. */
fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
}

fun getColor(context: Context, colorRes: Int): Int = ColorUtil.getColor(context, colorRes)

fun getDrawable(context: Context, drawableRes: Int): Drawable? = ColorUtil.getDrawable(context, drawableRes)

/** Trims white space at both ends, no-break spaces included; null stays null. */
fun trim(text: CharSequence?): String? = text?.toString()?.trim { it.isWhitespace() || it == '\u00a0' }
