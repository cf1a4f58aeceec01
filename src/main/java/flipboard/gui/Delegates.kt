package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/** The child view with this id, looked up on first use. */
fun <V : View> View.bind(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
    findViewById<V>(id) ?: throw IllegalStateException("No view with id ${resources.getResourceEntryName(id)} in $this")
}

/** A dimension resource in whole pixels, read on first use. */
fun View.dimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

/** A colour resource, read on first use from the holder's view. */
fun RecyclerView.ViewHolder.bindColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(itemView.context, id) }
