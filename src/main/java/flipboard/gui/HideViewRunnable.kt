/*
 * Hides the view, then restores full alpha so that showing it again is not transparent.
 */
package flipboard.gui

import android.view.View
import android.widget.ImageView

internal class HideViewRunnable(private val view: ImageView) : Runnable {
    override fun run() {
        view.visibility = View.INVISIBLE
        view.alpha = 1f
    }
}
