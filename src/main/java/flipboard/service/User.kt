package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.toolbox.rx.UserMessageBus
import rx.Observable
import rx.schedulers.Schedulers

/** The signed-in user: the record the content server keeps (id, magazines, read-later service) and the user's message bus. */
class User {
    enum class ItemActionMessage { OFF_TOPIC, DISINTEREST, MUTED_ITEM }

    /** Posted on [messageBus] when the user acts on an item. */
    class UserItemActionMessage(val message: ItemActionMessage, val item: FeedItem)

    class ReadLaterService(val id: String, private val name: String?) {
        fun displayName(): String? = name
    }

    val messageBus = UserMessageBus()

    /** The record, once loaded. */
    @Volatile
    var info: UserInfo? = null
        private set
    private var loading = false

    val uid: String? get() = info?.userid

    /** The read-later service the user saves to; null when there is none or the record is not loaded. */
    fun readLaterService(): ReadLaterService? =
            info?.readLaterService?.takeIf { it.isNotBlank() }?.let { ReadLaterService(it, info?.readLaterServiceName) }

    /** Fetches the record from the content server when subscribed, and keeps it. */
    fun refresh(): Observable<UserInfo> = FlipboardManager.instance.flap().client().user().doOnNext { info = it }

    /** Loads the record in the background unless it is loaded or loading. */
    fun load() {
        synchronized(this) {
            if (info != null || loading) return
            loading = true
        }
        refresh().subscribeOn(Schedulers.io())
                .doOnTerminate { synchronized(this) { loading = false } }
                .subscribe({}, {})
    }

    companion object {
        /** Makes sure the user's record, and with it the read-later service, is loaded or loading. */
        @JvmStatic
        fun checkReadLaterService() = FlipboardManager.instance.user().load()
    }
}
