package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

object ShareHelper {
    fun showSnackbar(view: View, context: Context, textRes: Int, callback: Snackbar.Callback? = null) =
            showSnackbar(view, context.getString(textRes), callback)

    fun showSnackbar(view: View, text: CharSequence, callback: Snackbar.Callback? = null) {
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
        if (callback != null) snackbar.addCallback(callback)
        snackbar.show()
    }

    /** Opens the URL in whatever app views it; false when there is no URL or no such app. */
    fun openUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The id under which the item can be removed from the section: the item's id when the section
     * is a group or has editors, else null.
     */
    fun removableItemId(section: Section, item: FeedItem): String? =
            if (section.isGroup() || !section.meta.editors.isNullOrEmpty()) item.id else null
}
