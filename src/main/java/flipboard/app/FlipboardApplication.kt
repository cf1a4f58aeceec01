package flipboard.app

import android.app.Application
import flipboard.service.FlipboardManager
import flipboard.toolbox.AppStateHelper

/** The application: makes the app's FlipboardManager and has AppStateHelper count its activities. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager(this)
        AppStateHelper.attach(this)
    }
}
