package flipboard.toolbox

import android.content.Context
import flipboard.gui.FLMediaView

/** A reuse pile of media views, shared by the image groups of one list; keeps at most [capacity]. */
class MediaViewConfig(private val capacity: Int) {
    private val pile = ArrayDeque<FLMediaView>()

    /** A released view made with the same context, else a new one. */
    fun obtain(context: Context): FLMediaView {
        val index = pile.indexOfFirst { it.context === context }
        return if (index >= 0) pile.removeAt(index) else FLMediaView(context)
    }

    /** Clears the view's media and keeps it for the next [obtain] while there is room. */
    fun release(view: FLMediaView) {
        view.resetMedia()
        if (pile.size < capacity && pile.none { it === view }) pile.addLast(view)
    }
}
