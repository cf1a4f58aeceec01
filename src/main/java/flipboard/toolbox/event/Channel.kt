package flipboard.toolbox.event

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * A process-wide stream that anyone may post to: an [Observable] of what is posted after each
 * subscription, buffered for a subscriber that is slower than the posts.
 */
open class Channel<T> private constructor(private val subject: SerializedSubject<T, T>) :
        Observable<T>(OnSubscribe<T> { subscriber -> subject.onBackpressureBuffer().unsafeSubscribe(subscriber) }) {
    constructor() : this(SerializedSubject(PublishSubject.create<T>()))

    /** This channel, as a plain Observable. */
    val events: Observable<T> get() = this

    fun post(value: T) = subject.onNext(value)
}
