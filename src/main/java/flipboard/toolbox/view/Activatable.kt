package flipboard.toolbox.view

/** A view that does work only while it is on screen (a playing video, a running animation). */
interface Activatable {
    /** Called when the view comes on screen (true) or leaves it (false); returns the new state. */
    fun onActiveChanged(active: Boolean): Boolean
}
