package flipboard.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect

object AdViewUtil {
    /**
     * The part of the screen that the context's activity window shows (0..1): 1 when the window
     * covers the whole screen, less in split screen or under the keyboard, 0 outside an activity.
     */
    @JvmStatic
    fun getVisibleRatio(context: Context): Float {
        var c: Context? = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val decor = (c as? Activity)?.window?.decorView ?: return 0f
        val metrics = context.resources.displayMetrics
        val screen = metrics.widthPixels.toFloat() * metrics.heightPixels
        if (screen <= 0f) return 0f
        val frame = Rect()
        decor.getWindowVisibleDisplayFrame(frame)
        return (frame.width().toFloat() * frame.height() / screen).coerceIn(0f, 1f)
    }
}
