package flipboard.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import flipboard.gui.section.SectionLinkNavigator

/** Opens the app's own links: a section link of the content server, `<server>/section/<remote id>`. */
object FlipboardUrlHandler {
    /** Opens the section a link names; false for any other URL. */
    @JvmStatic
    fun handleUri(context: Context, uri: Uri, navFrom: String?, extras: Bundle?): Boolean =
            SectionLinkNavigator(sectionId(uri), null, null).open(context, navFrom, extras)

    /** The section remote id of an app link, else null. */
    @JvmStatic
    fun sectionId(uri: Uri): String? {
        val server = Uri.parse(AppPreferences.serverUrl())
        val segments = uri.pathSegments
        return if (uri.scheme == server.scheme && uri.authority == server.authority && segments.size == 2 && segments[0] == "section") segments[1] else null
    }
}
