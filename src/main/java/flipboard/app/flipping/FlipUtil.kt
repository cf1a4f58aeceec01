package flipboard.app.flipping

import flipboard.toolbox.event.Channel
import rx.Observable

/** The page-flip events of the whole process: flipping screens post them, views that animate listen. */
object FlipUtil {
    enum class Message { FLIP_STARTED, FLIP_FINISHED }

    class FlipEvent(val message: Message)

    private val channel = Channel<FlipEvent>()

    @JvmStatic
    fun flipEvents(): Observable<FlipEvent> = channel

    @JvmStatic
    fun post(message: Message) = channel.post(FlipEvent(message))
}
