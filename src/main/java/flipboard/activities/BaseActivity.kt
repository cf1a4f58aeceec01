package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager

/**
 * Base of the app's screens.
 */
abstract class BaseActivity : AppCompatActivity() {
    /** True from the moment this screen starts another one until it is resumed again. */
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

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        isPendingNavigation = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onResume() {
        super.onResume()
        isPendingNavigation = false
    }
}
