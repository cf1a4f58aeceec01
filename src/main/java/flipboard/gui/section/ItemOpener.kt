package flipboard.gui.section

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ShareHelper

object ItemOpener {
    /**
     * Opens a tapped item: a section item opens its section in the package screen, any other item
     * its source URL. The position, flag and view say where the tap came from and change nothing.
     */
    fun open(item: FeedItem, from: Section, position: Int, activity: Activity, fromCarousel: Boolean, itemView: View?, navFrom: String?): Boolean =
            if (item.isSection) SectionLinkNavigator(item.section?.remoteid, item, from).open(activity, navFrom)
            else ShareHelper.openUrl(activity, item.sourceURL)
}
