package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.PopupMenu

/**
 * A popup menu at an anchor view; each entry runs its action when tapped.
 */
class OverflowMenu(private val context: Context, anchor: View) {
    val popup = PopupMenu(context, anchor)

    fun addItem(titleRes: Int, enabled: Boolean, action: () -> Unit) {
        addTitleItem(context.getString(titleRes), action).isEnabled = enabled
    }

    fun addTitleItem(title: CharSequence, action: () -> Unit) =
            popup.menu.add(title).setOnMenuItemClickListener { action(); true }
}
