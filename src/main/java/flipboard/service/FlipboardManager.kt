/*
 * Holds the app-wide state for one process. Constructing it with a Context stores it in the
 * companion's volatile current, and instance throws until that has happened. It owns the section
 * store, the user, the Flap wrapper around a single FlapClient, and a concurrent map of
 * ConfigServices that addConfigServices fills and getConfigService reads. Layout choices follow
 * from the smallest screen width, and typefaces are made only when first asked for.
 */
package flipboard.service

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.model.ConfigService
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's state for one application: sections, user, content server client, settings. The
 * application creates it with its context; it is then reached as `FlipboardManager.instance`.
 */
class FlipboardManager(context: Context) {
    /**
     * Keeps the application context when there is one, so no shorter-lived context is held;
     * otherwise it keeps the one passed in.
     */
    val appContext: Context = context.applicationContext ?: context
    val remoteConfig = RemoteConfig()
    val settings = FlipboardSettings()
    private val sectionStore = SectionStore()
    private val user = User()
    private val flap = Flap(FlapClient())
    private val configServices = ConcurrentHashMap<String, ConfigService>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** "<package>/<version> (Linux; Android <release>; <model>)". */
    val userAgent: String = "${appContext.packageName}/${versionName()} (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    /**
     * This runs after every property initializer above, so code run by those initializers cannot
     * reach instance yet; versionName uses appContext directly for that reason.
     */
    init {
        current = this
    }

    /** One Section per remote id. */
    class SectionStore {
        private val sections = HashMap<String, Section>()
        /**
         * Locking the map makes getOrPut atomic: concurrent first calls for the same id get one
         * shared Section.
         */
        fun getSection(remoteId: String): Section = synchronized(sections) { sections.getOrPut(remoteId) { Section(remoteId) } }
    }

    /** The content server API. */
    class Flap(private val client: FlapClient) {
        fun client() = client
    }

    fun getSectionStore() = sectionStore
    fun flap() = flap
    fun user() = user

    /**
     * Threshold of 600dp smallest width: a 411dp phone is not a tablet, an 800dp tablet is.
     */
    fun isTablet() = appContext.resources.configuration.smallestScreenWidthDp >= 600
    /** Phones show an action bar over full-bleed items. */
    fun showsActionBar() = !isTablet()
    /** Tablets leave space around items. */
    fun usesItemSpacing() = isTablet()
    fun isShowLessEnabled() = settings.EnableShowLess

    /**
     * The block always runs later on the main looper, even when posted from the main thread.
     */
    fun postOnMainThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun getFirebaseAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)

    /** The service an item names (FeedItem.service), as the content server described it with a feed. */
    fun getConfigService(service: String?): ConfigService? = service?.let { configServices[it] }

    fun addConfigServices(services: List<ConfigService>?) {
        // A service with a null id is skipped; a repeated id replaces the earlier entry.
        services?.forEach { s -> s.id?.let { configServices[it] = s } }
    }

    // Typefaces, from the machine's fonts.
    private val regular: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    /**
     * Each lazy typeface is built once on first access, with Kotlin's default synchronized lazy
     * mode.
     */
    private val light: Typeface by lazy { Typeface.create("sans-serif-light", Typeface.NORMAL) }
    private val medium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val mediumCondensed: Typeface by lazy { Typeface.create("sans-serif-condensed", Typeface.BOLD) }
    private val bold: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
    private val black: Typeface by lazy { Typeface.create("sans-serif-black", Typeface.NORMAL) }
    private val serif: Typeface by lazy { Typeface.create(Typeface.SERIF, Typeface.NORMAL) }
    private val boldSerif: Typeface by lazy { Typeface.create(Typeface.SERIF, Typeface.BOLD) }

    val typeface: Typeface get() = regular
    fun getRegularTypeface() = regular
    fun getLightTypeface() = light
    fun getMediumTypeface() = medium
    fun getMediumCondensedTypeface() = mediumCondensed
    fun getBoldTypeface() = bold
    fun getBlackTypeface() = black
    fun getSerifTypeface() = serif
    fun getBoldSerifTypeface() = boldSerif
    /**
     * Attribution text shares the medium typeface instance.
     */
    fun attributionTypeface() = medium

    private fun versionName(): String = try {
        // Both a null versionName and a failed lookup give "1.0".
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "1.0"
    } catch (e: Exception) {
        "1.0"
    }

    companion object {
        /**
         * Volatile so that a thread reading instance sees the manager once its constructor has
         * stored it.
         */
        @Volatile
        private var current: FlipboardManager? = null

        val instance: FlipboardManager
            get() = current ?: throw IllegalStateException("FlipboardManager is made by the application's onCreate")
    }
}
