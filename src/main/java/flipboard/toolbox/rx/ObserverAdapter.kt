package flipboard.toolbox.rx

import rx.Observer

/** An Observer that ignores everything: for subscriptions kept only for their side effects. */
open class ObserverAdapter<T> : Observer<T> {
    override fun onNext(value: T) {}
    override fun onError(e: Throwable) {}
    override fun onCompleted() {}
}
