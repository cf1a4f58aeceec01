package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink

/** Texts built from feed items: author and attribution lines, section-link spans, timestamps. */
object FeedItemTextFormatter {
    /**
     * [text] with the first occurrence of each link's title coloured (and set in [typeface]) and
     * clickable: a tap calls [onClick] with the link. Shown in a TextView, the spans take taps when
     * its movement method is LinkMovementMethod.
     */
    @JvmStatic
    fun formatSectionLinks(text: String, links: List<FeedSectionLink>?, color: Int, typeface: Typeface?,
                           onClick: (FeedSectionLink) -> Unit): CharSequence {
        val builder = SpannableStringBuilder(text)
        links?.forEach { link ->
            val title = link.title?.takeIf { it.isNotEmpty() } ?: return@forEach
            val start = text.indexOf(title)
            if (start >= 0) linkSpan(builder, start, start + title.length, link, color, typeface, onClick)
        }
        return builder
    }

    /** Time since [timeMillis] ("5 minutes ago"; "5 min. ago" when [abbreviated]). */
    @JvmStatic
    @JvmOverloads
    fun formatTimestamp(timeMillis: Long, context: Context, abbreviated: Boolean = false): String {
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString()
    }

    /**
     * The item's author ("by Author" when [withBy]) with the name in [color] and [typeface]; the name
     * is a link to the author's section when the item has one and [onClick] is given. Null without
     * an author.
     */
    @JvmStatic
    fun buildAuthorText(item: FeedItem, context: Context, color: Int, typeface: Typeface?, withBy: Boolean,
                        onClick: ((FeedSectionLink) -> Unit)?): CharSequence? {
        val link = item.authorSectionLink
        val name = item.authorDisplayName?.takeIf { it.isNotBlank() } ?: link?.title?.takeIf { it.isNotBlank() } ?: return null
        val builder = SpannableStringBuilder(if (withBy) context.getString(R.string.widgets_by_author_format, name) else name)
        val start = builder.lastIndexOf(name)
        if (link != null && onClick != null) {
            linkSpan(builder, start, start + name.length, link, color, typeface, onClick)
        } else {
            builder.setSpan(ForegroundColorSpan(color), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) builder.setSpan(TypefaceSpan(typeface), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /**
     * The attribution line of an item: its author as [buildAuthorText] makes it, followed by the
     * relative time when [withTime] and the time is known. Null when there is neither.
     */
    @JvmStatic
    fun attributionText(item: FeedItem, context: Context, color: Int, typeface: Typeface?, withTime: Boolean,
                        onClick: ((FeedSectionLink) -> Unit)?): CharSequence? {
        val author = buildAuthorText(item, context, color, typeface, false, onClick)
        val time = if (withTime && item.dateCreated != 0L) formatTimestamp(item.dateCreated, context, true) else null
        if (author == null || time == null) return author ?: time
        return SpannableStringBuilder(author).append(context.getString(R.string.dot_separator)).append(time)
    }

    private fun linkSpan(builder: SpannableStringBuilder, start: Int, end: Int, link: FeedSectionLink, color: Int,
                         typeface: Typeface?, onClick: (FeedSectionLink) -> Unit) {
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick(link)
            override fun updateDrawState(paint: TextPaint) {
                paint.color = color
                if (typeface != null) paint.typeface = typeface
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
