/*
 * Lets through only flip events whose message is FLIP_STARTED, dropping every other flip message.
 */
package flipboard.gui

import flipboard.app.flipping.FlipUtil
import rx.functions.Func1

internal object FlipStartedFilter: Func1<FlipUtil.FlipEvent, Boolean> {
    override fun call(event: FlipUtil.FlipEvent): Boolean {
        return event.message == FlipUtil.Message.FLIP_STARTED
    }
}
