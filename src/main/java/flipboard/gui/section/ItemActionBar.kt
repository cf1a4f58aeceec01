package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.UiUtil
import flipboard.util.ActivityUtil
import flipboard.util.ShareActions

/**
 * A row of an item's actions: 0 share, 1 like (Liked when liked), 2 add to a magazine. Each does
 * its action through ShareActions until a caller sets its own listener on [getActionView]. An
 * action the item does not allow is hidden.
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var section: Section? = null
    private var item: FeedItem? = null
    private val actions = listOf(
            action(R.string.share_button) { activity, section, item -> ShareActions.shareItem(activity, item, section, NAV_FROM) },
            action(R.string.like_button) { activity, section, item -> ShareActions.toggleLike(item, activity, section, NAV_FROM) },
            action(R.string.add_button) { activity, section, item ->
                ShareActions.showAddDialog(activity, this, section, item, NAV_FROM, null, null, 0)
            })

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        setInverted(false)
    }

    private fun action(label: Int, run: (BaseActivity, Section, FeedItem) -> Unit) = TextView(context).apply {
        setText(label)
        val padding = UiUtil.dpToPx(12f, context)
        setPadding(padding, padding, padding, padding)
        setOnClickListener {
            val activity = ActivityUtil.getActivity(this) as? BaseActivity
            val section = section
            val item = item
            if (activity != null && section != null && item != null) run(activity, section, item)
        }
        addView(this)
    }

    fun setItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val primary = item.primaryItem
        actions[0].visibility = if (item.canShareUrl()) View.VISIBLE else View.GONE
        actions[1].visibility = if (primary.canLike) View.VISIBLE else View.GONE
        actions[1].setText(if (primary.isLiked) R.string.item_was_liked_state else R.string.like_button)
        actions[2].visibility = if (item.canShareUrl()) View.VISIBLE else View.GONE
    }

    /** White labels for dark backgrounds when [inverted], else black ones. */
    fun setInverted(inverted: Boolean) {
        val color = ColorUtil.getColor(context, if (inverted) R.color.white else R.color.black)
        actions.forEach { it.setTextColor(color) }
    }

    /** The view of action [index], null for an index with no action. */
    fun getActionView(index: Int): View? = actions.getOrNull(index)

    private companion object {
        const val NAV_FROM = "item_action_bar"
    }
}
