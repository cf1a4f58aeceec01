package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import flipboard.curatedpackage.PackageFeedActivity

/** Opens the app's own links: a section link of the content server, `<server>/section/<remote id>`. */
object FlipboardUrlHandler {
    /** Opens the section a link names; false for any other URL. */
    @JvmStatic
    fun handleUri(context: Context, uri: Uri, navFrom: String?, extras: Bundle?): Boolean {
        val id = sectionId(uri) ?: return false
        val intent = Intent(context, PackageFeedActivity::class.java)
                .putExtra(PackageFeedActivity.EXTRA_SECTION_ID, id)
                .putExtra(PackageFeedActivity.EXTRA_NAV_FROM, navFrom)
        extras?.let { intent.putExtras(it) }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /** The section remote id of an app link, else null. */
    @JvmStatic
    fun sectionId(uri: Uri): String? {
        val server = Uri.parse(AppPreferences.serverUrl())
        val segments = uri.pathSegments
        return if (uri.scheme == server.scheme && uri.authority == server.authority && segments.size == 2 && segments[0] == "section") segments[1] else null
    }
}
