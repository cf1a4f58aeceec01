package flipboard.service

import android.content.ActivityNotFoundException
import android.content.Intent
import flipboard.model.FeedItem

/** Sharing through the messenger app, when it is enabled. */
object FacebookMessengerProxy {
    const val MESSENGER_PACKAGE = "com.facebook.orca"

    @JvmField var enabled = false

    /** Sends the item's link to the messenger app (a plain share chooser when it is missing). */
    @JvmStatic
    fun shareItem(section: Section, item: FeedItem) {
        val context = FlipboardManager.instance.appContext
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, item.primaryItem.sourceURL)
                .putExtra(Intent.EXTRA_SUBJECT, item.primaryItem.title ?: section.title())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(Intent(send).setPackage(MESSENGER_PACKAGE))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
