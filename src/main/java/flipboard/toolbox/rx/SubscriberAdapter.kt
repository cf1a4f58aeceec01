package flipboard.toolbox.rx

import rx.Subscriber

/** A Subscriber that ignores everything: for calls whose answer nobody reads. */
open class SubscriberAdapter<T> : Subscriber<T>() {
    override fun onNext(value: T) {}
    override fun onError(e: Throwable) {}
    override fun onCompleted() {}
}
