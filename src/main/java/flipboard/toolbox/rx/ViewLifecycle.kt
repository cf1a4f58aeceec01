package flipboard.toolbox.rx

import android.view.View
import rx.Observable
import rx.subscriptions.Subscriptions

object ViewLifecycle {
    /** Ends the stream when the view is detached from its window (subscribe on the main thread). */
    @JvmStatic
    fun <T> bindTo(view: View): Observable.Transformer<T, T> =
            Observable.Transformer { source -> source.takeUntil(detaches(view)) }

    private fun detaches(view: View): Observable<View> = Observable.unsafeCreate<View> { subscriber ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = subscriber.onNext(v)
        }
        view.addOnAttachStateChangeListener(listener)
        subscriber.add(Subscriptions.create { view.removeOnAttachStateChangeListener(listener) })
    }
}
