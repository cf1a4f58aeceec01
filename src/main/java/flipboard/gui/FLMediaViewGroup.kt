package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.model.Image
import flipboard.toolbox.MediaViewConfig
import flipboard.util.ImageLoader

/**
 * Shows 1..n images, each in an FLMediaView taken from a reuse pile: one image fills the view;
 * with more, the first takes the left half and the others share the right half, one above the
 * other. Without an exact height the view takes the first image's aspect ratio (16:9 when unknown).
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private var pile: MediaViewConfig? = null
    private var aspect = 0f

    /**
     * Shows [images] (a null entry gives an empty cell) scaled by [scaleType] (null: CENTER_CROP),
     * each cell calling [clickListener] when tapped (null: taps go to the parent). The views come
     * from [viewConfig] (null: the process-wide pile) and those shown before go back to their pile.
     */
    fun setImages(images: List<Image?>, scaleType: ImageView.ScaleType?, clickListener: View.OnClickListener?, viewConfig: MediaViewConfig?) {
        val old = (0 until childCount).map { getChildAt(it) }
        removeAllViews()
        old.forEach { if (it is FLMediaView) pile?.release(it) }
        val pile = viewConfig ?: sharedPile
        this.pile = pile
        val first = images.firstOrNull()
        aspect = if (first != null && first.hasSize()) first.original_height.toFloat() / first.original_width else 0f
        for (image in images) {
            val view = pile.obtain(context)
            view.setScaleType(scaleType ?: ImageView.ScaleType.CENTER_CROP)
            view.setOnClickListener(clickListener)
            view.isClickable = clickListener != null
            ImageLoader.with(context).load(image).into(view)
            addView(view)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = (width * (if (aspect > 0f) aspect else 9f / 16f)).toInt()
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> height = MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        }
        setMeasuredDimension(width, height)
        forEachCell(width, height) { child, _, _, w, h ->
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        forEachCell(r - l, b - t) { child, x, y, w, h -> child.layout(x, y, x + w, y + h) }
    }

    /** The cell of each child: the whole view for one; else the left half, then rows of the right half. */
    private inline fun forEachCell(width: Int, height: Int, cell: (View, Int, Int, Int, Int) -> Unit) {
        val count = childCount
        if (count == 1) return cell(getChildAt(0), 0, 0, width, height)
        if (count == 0) return
        val left = width / 2
        cell(getChildAt(0), 0, 0, left, height)
        val rows = count - 1
        for (i in 1 until count) {
            val top = height * (i - 1) / rows
            cell(getChildAt(i), left, top, width - left, height * i / rows - top)
        }
    }

    companion object {
        /** The pile of views for groups given no pile of their own. */
        private val sharedPile = MediaViewConfig(10)

        @JvmStatic
        fun bindImages(group: FLMediaViewGroup, images: List<Image?>, scaleType: ImageView.ScaleType?, clickListener: View.OnClickListener?) =
                group.setImages(images, scaleType, clickListener, null)
    }
}
