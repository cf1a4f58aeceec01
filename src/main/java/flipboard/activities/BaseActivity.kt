package flipboard.activities

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager

/**
 * Base of the app's screens.
 */
abstract class BaseActivity : AppCompatActivity() {
    /** Whether a navigation away from this screen is under way; the screens set it. */
    var isPendingNavigation = false

    /** The page name, as usage and logs name this screen. */
    abstract fun getPageName(): String

    /** A plain white window that resizes for the keyboard. */
    fun setupWindow() {
        window.setBackgroundDrawableResource(android.R.color.white)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /** The view that snackbars attach to: the content root. */
    fun snackbarContainer(): View = findViewById(android.R.id.content)
}
