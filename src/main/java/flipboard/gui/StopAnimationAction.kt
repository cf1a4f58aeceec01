/*
 * Stops the image view's drawable when it is Animatable. The drawable is read at each event, so a
 * replaced drawable is the one stopped; the event's contents are ignored.
 */
package flipboard.gui

import android.graphics.drawable.Animatable
import android.widget.ImageView
import flipboard.app.flipping.FlipUtil
import rx.functions.Action1

internal class StopAnimationAction(private val imageView: ImageView) : Action1<FlipUtil.FlipEvent> {
    override fun call(event: FlipUtil.FlipEvent) {
        val drawable = imageView.drawable
        if (drawable is Animatable) {
            drawable.stop()
        }
    }
}
