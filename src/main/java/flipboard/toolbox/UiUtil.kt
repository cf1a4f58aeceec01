package flipboard.toolbox

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import kotlin.math.roundToInt

/** Screen sizes, unit conversions and colour blending. Sizes are in pixels unless named dp. */
object UiUtil {
    private val metrics get() = Resources.getSystem().displayMetrics

    /**
     * Splits a user agent at its first space: the product part ("App/4.2") and the rest
     * (the details in brackets), null when there is none.
     */
    @JvmStatic
    fun splitUserAgent(userAgent: String): Pair<String, String?> {
        val space = userAgent.indexOf(' ')
        return if (space < 0) Pair(userAgent, null) else Pair(userAgent.substring(0, space), userAgent.substring(space + 1).trim())
    }

    @JvmStatic
    fun screenWidth(): Int = metrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = metrics.heightPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context?): Int =
            (dp * (context?.resources?.displayMetrics ?: metrics).density).roundToInt()

    /**
     * Mixes two colours channel by channel, alpha included: fraction 0 gives [from], 1 gives [to].
     */
    @JvmStatic
    fun blend(from: Int, to: Int, fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        fun mix(a: Int, b: Int) = (a + (b - a) * f).roundToInt()
        return Color.argb(mix(Color.alpha(from), Color.alpha(to)), mix(Color.red(from), Color.red(to)),
                mix(Color.green(from), Color.green(to)), mix(Color.blue(from), Color.blue(to)))
    }

    /** Paints [top] (usually translucent) over [bottom], as a view over its background shows. */
    @JvmStatic
    fun blendColors(top: Int, bottom: Int): Int {
        val a = Color.alpha(top) / 255f
        val b = Color.alpha(bottom) / 255f * (1 - a)
        val out = a + b
        if (out == 0f) return Color.TRANSPARENT
        fun mix(t: Int, u: Int) = ((t * a + u * b) / out).roundToInt()
        return Color.argb((out * 255).roundToInt(), mix(Color.red(top), Color.red(bottom)),
                mix(Color.green(top), Color.green(bottom)), mix(Color.blue(top), Color.blue(bottom)))
    }

    /** A layout width given in dp, in pixels, at most the screen width. */
    @JvmStatic
    fun layoutWidth(dp: Float): Int = (dp * metrics.density).roundToInt().coerceIn(0, screenWidth())

    /** A layout height given in dp, in pixels, at most [maxHeight]. */
    @JvmStatic
    fun layoutHeight(dp: Float, maxHeight: Int): Int = (dp * metrics.density).roundToInt().coerceIn(0, maxOf(maxHeight, 0))

    /**
     * The scale that shows an image of this pixel size whole on the screen: 1 when it fits,
     * less when it must shrink (an image twice the screen width gives 0.5). 1 for unknown sizes.
     */
    @JvmStatic
    fun imageScaleRatio(width: Int, height: Int): Float =
            if (width <= 0 || height <= 0) 1f
            else minOf(1f, screenWidth().toFloat() / width, screenHeight().toFloat() / height)

    /** A scaled image width in whole pixels, at most the screen width. */
    @JvmStatic
    fun scaledImageWidth(width: Float): Int = width.roundToInt().coerceIn(0, screenWidth())

    /** A scaled image height in whole pixels, at most [maxHeight]. */
    @JvmStatic
    fun scaledImageHeight(height: Float, maxHeight: Int): Int = height.roundToInt().coerceIn(0, maxOf(maxHeight, 0))
}
