package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.toolbox.event.Channel
import rx.Observable

/** Tells when the app comes to the foreground (its first started activity) and goes to the background (its last one stopped). */
object AppStateHelper {
    sealed class State {
        object Foreground : State()
        object Background : State()
    }

    private val channel = Channel<State>()
    private var started = 0

    @JvmStatic
    val events: Observable<State> get() = channel

    /** Counts the application's activity starts and stops from now on. */
    @JvmStatic
    fun attach(application: Application) {
        started = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = activityStarted()
            override fun onActivityStopped(activity: Activity) = activityStopped()
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @JvmStatic
    fun activityStarted() {
        if (started++ == 0) channel.post(State.Foreground)
    }

    @JvmStatic
    fun activityStopped() {
        if (started > 0 && --started == 0) channel.post(State.Background)
    }
}
