package flipboard.util

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import rx.Observable
import java.io.File
import java.net.URL

object ImageSaveChecker {
    /** An item's image can be saved when it names a file to fetch. */
    fun canSaveImage(item: FeedItem) = item.availableImage?.url != null
}

object ImageSaver {
    /** Fetches the item's image off the main thread into the device's pictures folder; a snackbar says how it went. */
    fun saveImage(activity: BaseActivity, item: FeedItem, section: Section) {
        val url = item.availableImage?.url ?: return
        ColorUtil.applySchedulers(Observable.fromCallable { download(url) }).subscribe({ file ->
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), null, null)
            ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.image_saved)
        }, {
            ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.image_save_failed)
        })
    }

    /** Writes the image at the URL into the pictures folder under the URL's file name. */
    fun download(url: String): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val name = Uri.parse(url).lastPathSegment?.takeIf { it.isNotBlank() } ?: "image-${System.currentTimeMillis()}.jpg"
        val file = File(dir, name)
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }
}
