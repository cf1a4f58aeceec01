package flipboard.gui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.toolbox.view.Activatable

/**
 * Holds a RecyclerView ([recyclerView], filling this view) and keeps the [Activatable] views of its
 * rows in step with the screen: those in rows that show (any part inside the list's bounds) are
 * made active, all others inactive, each told only when its state changes. So row videos play
 * only while on screen.
 */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val recyclerView = RecyclerView(context)
    private val active = mutableSetOf<Activatable>()

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Also called with 0, 0 after a layout that changes the rows shown.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = updateActiveViews()
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = updateActiveViews()
            override fun onChildViewDetachedFromWindow(view: View) = update(isAttachedToWindow, view)
        })
    }

    /** Activates the Activatable views of the rows that show and deactivates those that no longer do. */
    fun updateActiveViews() = update(isAttachedToWindow, null)

    private fun update(onScreen: Boolean, leaving: View?) {
        val showing = mutableSetOf<Activatable>()
        if (onScreen) {
            for (i in 0 until recyclerView.childCount) {
                val row = recyclerView.getChildAt(i)
                if (row !== leaving && row.bottom > 0 && row.top < recyclerView.height && row.right > 0 && row.left < recyclerView.width) collect(row, showing)
            }
        }
        (active - showing).forEach { it.onActiveChanged(false) }
        (showing - active).forEach { it.onActiveChanged(true) }
        active.clear()
        active.addAll(showing)
    }

    private fun collect(view: View, into: MutableSet<Activatable>) {
        if (view is Activatable) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        update(false, null)
    }
}
