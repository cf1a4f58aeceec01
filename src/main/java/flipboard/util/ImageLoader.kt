package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.LruCache
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.AppPreferences
import flipboard.toolbox.ColorUtil
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Loads images into views: `ImageLoader.with(context).circleCrop().placeholder(res).load(image).into(view)`.
 * The placeholder shows at once; the image is downloaded off the main thread (HttpURLConnection),
 * decoded with BitmapFactory and set on the main thread, unless the view was given another request
 * meanwhile. An FLMediaView sees the download's progress, and with the `data_saver` setting on it
 * gets an [OnDemandLoader] (a download button) instead of the download.
 */
object ImageLoader {
    private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "image-loader").apply { isDaemon = true } }
    private val cache = LruCache<String, Bitmap>(32)
    /** The URL that each view waits for; read and written on the main thread only. */
    private val pending = WeakHashMap<Any, String>()

    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request internal constructor(private val context: Context) {
        private var url: String? = null
        private var drawable: Drawable? = null
        private var placeholderRes = 0
        private var circle = false
        private var fitCenter = false

        /** An image with a drawable of its own shows that; otherwise its best URL is loaded. */
        fun load(image: Image?) = apply {
            drawable = image?.drawable
            url = image?.url
        }

        fun load(url: String?) = apply { this.url = url }

        /** Crops the image to a circle (avatars). */
        fun circleCrop() = apply { circle = true }

        fun placeholder(drawableRes: Int) = apply { placeholderRes = drawableRes }

        /** Shows the whole image, scaled to fit the view. */
        fun fitCenter() = apply { fitCenter = true }

        fun into(view: FLMediaView) = into(view, false)

        /** Forced, the download runs even with the data saver on. */
        internal fun into(view: FLMediaView, forced: Boolean) {
            if (fitCenter) view.setScaleType(ImageView.ScaleType.FIT_CENTER)
            start(view, { view.setDrawable(it) }, { view.setDownloadProgress(it) }, { view.setOnDemandImageUrl(OnDemandLoader(this, view)) }, forced)
        }

        fun into(view: ImageView) {
            if (fitCenter) view.scaleType = ImageView.ScaleType.FIT_CENTER
            start(view, { view.setImageDrawable(it) }, null, null)
        }

        private fun start(target: Any, show: (Drawable?) -> Unit, progress: ((Float) -> Unit)?, onDemand: (() -> Unit)?, forced: Boolean = false) {
            val own = drawable
            val url = url
            pending.remove(target)
            if (own != null || url == null) {
                show(own ?: placeholder())
                return
            }
            val cached = cache.get(url)
            if (cached != null) {
                show(wrap(cached))
                return
            }
            show(placeholder())
            if (!forced && onDemand != null && AppPreferences.dataSaver()) {
                onDemand()
                return
            }
            pending[target] = url
            executor.execute {
                val bitmap = try {
                    download(url) { fraction -> onMain { if (pending[target] == url) progress?.invoke(fraction) } }
                } catch (e: Exception) {
                    null
                }
                onMain {
                    if (pending[target] == url) {
                        pending.remove(target)
                        progress?.invoke(1f)
                        if (bitmap != null) {
                            cache.put(url, bitmap)
                            show(wrap(bitmap))
                        }
                    }
                }
            }
        }

        private fun placeholder(): Drawable? = if (placeholderRes != 0) ColorUtil.getDrawable(context, placeholderRes) else null

        private fun wrap(bitmap: Bitmap): Drawable =
                if (circle) RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply { isCircular = true }
                else BitmapDrawable(context.resources, bitmap)
    }

    private fun onMain(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)

    /** Reads the URL, telling [progress] the fraction received (when the length is known), and decodes it. */
    private fun download(url: String, progress: (Float) -> Unit): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val total = connection.contentLengthLong
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var lastReported = -1
            connection.inputStream.use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    bytes.write(buffer, 0, n)
                    if (total > 0) {
                        val percent = (bytes.size() * 100 / total).toInt()
                        if (percent != lastReported && percent < 100) {
                            lastReported = percent
                            progress(percent / 100f)
                        }
                    }
                }
            }
            val data = bytes.toByteArray()
            return BitmapFactory.decodeByteArray(data, 0, data.size)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A load held back by the data saver: the media view shows a download button, and a tap calls
     * [prepare] (the user asked, so the data saver no longer applies) and then [loadInto].
     */
    class OnDemandLoader internal constructor(private val request: Request, private val view: FLMediaView) {
        private var asked = false

        fun prepare() {
            asked = true
            view.setDownloadProgress(0f)
        }

        /** Downloads into [target] once [prepare] was called; does nothing before that. */
        fun loadInto(target: FLMediaView) {
            if (asked) request.into(target, true)
        }
    }
}
