package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * Opens the section that a link names in the package screen. The item and section the link was
 * found in are kept as the navigation's origin.
 */
class SectionLinkNavigator(val remoteId: String?, val fromItem: FeedItem?, val fromSection: Section?) {
    /** Starts the section's screen, with the extras when given; false when the link names no section. */
    fun open(context: Context, navFrom: String?, extras: Bundle? = null): Boolean {
        val id = remoteId ?: return false
        val intent = Intent(context, PackageFeedActivity::class.java)
                .putExtra(PackageFeedActivity.EXTRA_SECTION_ID, id)
                .putExtra(PackageFeedActivity.EXTRA_NAV_FROM, navFrom)
        extras?.let { intent.putExtras(it) }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    companion object {
        fun fromLink(link: FeedSectionLink, fromItem: FeedItem?, fromSection: Section?) =
                SectionLinkNavigator(link.remoteid, fromItem, fromSection)
    }
}
