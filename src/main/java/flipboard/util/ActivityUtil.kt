package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.toolbox.rx.ViewLifecycle
import rx.Observable

object ActivityUtil {
    /** The activity a view lives in, found through its context's wrappers; null outside one. */
    @JvmStatic
    fun getActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    /** The observable, ended (completed and unsubscribed) when the view is detached from its window. */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.compose(ViewLifecycle.bindTo(view))
}

/** The activity this view lives in; throws for a view outside an activity. */
val View.activity: Activity
    get() = ActivityUtil.getActivity(this) ?: throw IllegalStateException("$this is not in an activity")
