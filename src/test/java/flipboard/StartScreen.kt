/*
 * Starts a ContentServer on a JSON data file, stores its base URL as the app's "server_url"
 * preference, and builds either the search screen or a package feed from system properties. It
 * then idles the main looper until the screen stops changing. Finally it prints the RecyclerView's
 * visible rows and draws the decor view into a PNG under target/. The try/finally stops the server
 * even when a step throws.
 */
package flipboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contentserver.ContentServer
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.AppPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs one screen under Robolectric the way the host would, against the content server
 * stand-in, prints what it shows and writes a PNG of it. Not a *Test, so the plain test run skips
 * it; the README gives the commands (-Dscreen=package|search, -Dsection, -Dnav_from, -Dterm, -Ddata).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp-hdpi")
class StartScreen {
    @Test
    fun start() {
        val server = ContentServer(File(System.getProperty("data") ?: "stubs/contentserver/sample/feed.json")).start()
        try {
            // commit() writes synchronously, so the URL is stored before either activity is
            // created below.
            AppPreferences.getSharedPreferences().edit().putString("server_url", server.baseUrl).commit()
            val screen = System.getProperty("screen") ?: "package"
            // Only "search" picks the search screen; any other value, including a misspelt one,
            // builds the package feed.
            val activity = if (screen == "search") {
                val intent = Intent(Intent.ACTION_MAIN).putExtra("search_term", System.getProperty("term") ?: "")
                Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get()
            } else {
                val intent = Intent(Intent.ACTION_MAIN)
                        .putExtra(PackageFeedActivity.EXTRA_SECTION_ID, System.getProperty("section") ?: "pkg-weekend")
                        .putExtra(PackageFeedActivity.EXTRA_NAV_FROM, System.getProperty("nav_from") ?: "start")
                Robolectric.buildActivity(PackageFeedActivity::class.java, intent).setup().get()
            }
            // setup() only drives the activity to resumed; feed and image results arrive later as
            // main-looper posts from background threads.
            idleUntilLoaded(activity)
            printScreen(activity)
            val png = File("target/$screen.png")
            png.parentFile.mkdirs()
            val root = activity.window.decorView
            // The decor view fills the window, so at hdpi the qualifiers give about 540 x 3600 px
            // (360dp and 2400dp times 1.5).
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 has no effect.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    /** Idles the main looper while the feed loads and the row images arrive, until nothing changes. */
    private fun idleUntilLoaded(activity: Activity) {
        // The state string joins visible texts, the count of filled ImageViews and the refresh
        // flag, e.g. "Title, Body3false".
        var last = ""
        var stableSince = System.currentTimeMillis()
        // Reaching the 15 s deadline returns quietly, so the PNG may show a screen that is still
        // loading.
        val deadline = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val refresh = find(activity.window.decorView, SwipeRefreshLayout::class.java)
            val state = describe(activity.window.decorView) + (refresh?.isRefreshing ?: false)
            if (state != last) {
                last = state
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 1500) {
                return
            }
            // Sleeping gives the background loads time to finish and post their results.
            Thread.sleep(50)
        }
    }

    private fun printScreen(activity: Activity) {
        val list = find(activity.window.decorView, RecyclerView::class.java) ?: return
        println("${activity.javaClass.simpleName}: ${list.childCount} visible rows")
        for (i in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(i))
            // Anonymous holder classes have an empty simpleName, so the row's view type is printed
            // instead.
            println("  ${holder.javaClass.simpleName.ifEmpty { "view type ${holder.itemViewType}" }}: ${texts(holder.itemView).joinToString(" | ")}")
        }
    }

    private fun describe(view: View): String = texts(view).joinToString() + images(view)

    /**
     * Unlike texts(), this ignores visibility, so hidden images still count toward the state.
     */
    private fun images(view: View): Int = when (view) {
        is android.widget.ImageView -> if (view.drawable != null) 1 else 0
        is ViewGroup -> (0 until view.childCount).sumOf { images(view.getChildAt(it)) }
        else -> 0
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped, and a hidden ViewGroup hides its whole subtree.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        // Depth-first in child order; the sequence stops at the first match.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
