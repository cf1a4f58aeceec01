package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import rx.Emitter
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
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> =
            observable.takeUntil(Observable.create<View>({ emitter ->
                val listener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) = Unit
                    override fun onViewDetachedFromWindow(v: View) = emitter.onNext(v)
                }
                view.addOnAttachStateChangeListener(listener)
                emitter.setCancellation { view.removeOnAttachStateChangeListener(listener) }
            }, Emitter.BackpressureMode.LATEST))
}

/** The activity this view lives in; throws for a view outside an activity. */
val View.activity: Activity
    get() = ActivityUtil.getActivity(this) ?: throw IllegalStateException("$this is not in an activity")
