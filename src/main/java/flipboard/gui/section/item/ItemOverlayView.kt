/*
 * Renders a feed item as stacked views in a frame. A single-page image item gets a full-size
 * background image, either zoomed to fill or fitted inside a border tinted from the image's
 * dominant color. Overlay images and text boxes are then placed on top by alignment and insets.
 * setOffsets and setIndex must run before bind, because bind and setOverlays read the stored
 * height, top offset and page index. Overlay media views are kept so that setCarouselPageActive
 * can pass activity changes to them, and overlay taps open their click-out URL through the ad
 * manager or the URL handler.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.ads.AdSizeUtil
import flipboard.core.R.color as ColorRes
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.ItemBindable
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.UiUtil
import flipboard.util.ActivityUtil
import flipboard.util.ImageLoader

class ItemOverlayView(context: Context) : FrameLayout(context), ItemBindable, SectionItem {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    override fun getItem(): FeedItem = feedItem

    override fun getView(): ItemOverlayView = this

    /**
     * Both values are read during bind, so changing them afterwards does not reposition views
     * already added.
     */
    private var topOffset = 0
    private var height = UiUtil.screenHeight()
    fun setOffsets(topOffset: Int, height: Int) {
        this.topOffset = topOffset
        this.height = height
    }

    /**
     * With the default of -1, only overlays whose target page index is -1 are shown.
     */
    private var pageIndex = -1
    fun setIndex(pageIndex: Int) { this.pageIndex = pageIndex }

    /**
     * This view has no action buttons, so any listener is dropped.
     */
    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) { }

    /**
     * Added to every inset before conversion, so each margin is at least the converted 12 units
     * even when an inset is zero.
     */
    private val basePadding = 12
    /**
     * Shrinks overlay font sizes, e.g. a size of 20 becomes 18 after truncation to Int.
     */
    private val fontScale = 0.9

    private var mediaViews = listOf<FLMediaView>()

    init {
        // Stays transparent unless the fitted-image branch in bind replaces it with a border
        // color.
        background = ColorDrawable(Color.TRANSPARENT)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        // Only single-page image items get a background image; all other items show overlays only.
        if (item.isImage && !item.isMultiPage) {
            val imageHeight = item.image?.original_height
            val imageWidth = item.image?.original_width
            // Includes the top offset, so the background also covers the area above the content.
            val totalHeight = height + topOffset
            val screenWidth = UiUtil.screenWidth()

            val imageView = FLMediaView(context)
            val load = ImageLoader.with(context).load(item.image)
            // The image is loaded only when both original dimensions are known; otherwise the view
            // is added without content.
            if (imageWidth != null && imageHeight != null) {
                val item_aspect_ratio = imageWidth * 1.0f / imageHeight
                val screen_aspect_ratio = screenWidth * 1.0f / totalHeight
                // Picks the scale that fills the screen. For a 1000x500 image (ratio 2.0) on a
                // 1080x1920 area (ratio 0.5625), the image is wider, so the scale is 1920/500 =
                // 3.84; height is filled and the sides are cropped.
                val scale: Float =
                        if (item_aspect_ratio > screen_aspect_ratio) totalHeight.toFloat() / imageHeight
                        else screenWidth.toFloat() / imageWidth
                val activity = ActivityUtil.getActivity(this)
                val cropInset = UiUtil.dpToPx(25f, activity)
                // The fill-or-fit decision is delegated to AdSizeUtil.shouldZoom, using the fill
                // scale and a 25dp crop inset; when it declines, the image is fitted instead.
                val shouldZoom = AdSizeUtil.shouldZoom(imageWidth, imageHeight, screenWidth, totalHeight, scale, cropInset)
                if (!shouldZoom) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    load.fitCenter()
                    val autoborder_colors = item.image?.dominantColors ?: intArrayOf()
                    // The border blends translucent black with the first dominant color, or is
                    // plain black when the image reports no colors.
                    val border_color =
                            if (autoborder_colors.isNotEmpty())
                                UiUtil.blendColors(ColorUtil.getColor(context, ColorRes.translucent_black_30), autoborder_colors[0])
                            else Color.BLACK
                    background = ColorDrawable(border_color)
                }
                load.into(imageView)
            }
            addView(imageView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // Reset so that only media views created by this bind receive carousel activity changes.
        mediaViews = listOf()
        setOverlays(item.overlayCustomizations?: emptyList())
    }

    private fun setOverlays(items: List<OverlayCustomizations>) {
        // return@forEach works as a continue, so overlays aimed at other pages are skipped.
        items.forEach { info ->
            if (info.targetMultipageIndex != pageIndex) return@forEach

            val image = info.image
            val text = info.text

            // An image takes precedence over text; an entry with neither is skipped entirely.
            val view =
                    if (image != null) {
                        val mediaView = FLMediaView(context)
                        // noCrop images are centered inside without a fitCenter transform; other
                        // images are loaded with fitCenter.
                        if (image.noCrop()) {
                            mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            ImageLoader.with(context).load(image).into(mediaView)
                        } else {
                            mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                            ImageLoader.with(context).load(image).fitCenter().into(mediaView)
                        }
                        mediaViews += mediaView
                        mediaView
                    }
                    else if (text != null) {
                        val textView = FLStaticTextView(context)
                        textView.setText(text)

                        val weight = info.fontWeight
                        val type = info.fontType
                        // The typeface is set only when both weight and type are present. Type
                        // matters only for medium (condensed), bold (serif) and unknown weights
                        // (serif); every other combination uses the weight's plain face.
                        if (weight != null && type != null) {
                            val fm = FlipboardManager.instance
                            val typeface =
                                    when (weight) {
                                        "light" -> fm.getLightTypeface()
                                        "medium" ->
                                                when (type) {
                                                    "condensed" -> fm.getMediumCondensedTypeface()
                                                    else -> fm.getMediumTypeface()
                                                }
                                        "bold" ->
                                                when (type) {
                                                    "serif" -> fm.getBoldSerifTypeface()
                                                    else -> fm.getBoldTypeface()
                                                }
                                        "black" -> fm.getBlackTypeface()
                                        else ->
                                            when (type) {
                                                "serif" -> fm.getSerifTypeface()
                                                else -> fm.getRegularTypeface()
                                            }
                                    }
                            textView.setTypeface(typeface)
                        }
                        textView.setLineSpacingMultiplier(info.lineHeightMultiple)
                        textView.setTextColor(ColorUtil.getColor(context, ColorRes.text_white))
                        // The size is applied in dp after scaling, e.g. fontSize 16 gives
                        // (14.4).toInt() = 14dp.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (info.fontSize * fontScale).toInt())
                        textView
                    } else return@forEach
            val url = info.clickOutURL
            if (url != null) {
                // getItem() is read at click time, so the tap uses whichever item is bound then.
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val ad = getItem().flintAd
                        if (ad != null) {
                            // For ad items, the click URL is opened through the ad manager and
                            // then the click is tracked.
                            FLAdManager.openClickUrl(ActivityUtil.getActivity(this@ItemOverlayView), section, ad, url)
                            FLAdManager.trackClick(getItem().clickValue, getItem().clickTrackingUrls, ad, false)
                        } else if (!FlipboardUrlHandler.handleUri(getContext(),
                                        Uri.parse(url),
                                        "advertisement",
                                        null)) {
                            // Reached only when FlipboardUrlHandler does not handle the URI; it
                            // falls back to a generic view intent.
                            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                        }
                    }
                })
            }

            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Unknown or missing alignment strings map to NO_GRAVITY, as does the horizontal
            // mapping below.
            val vertical =
                    when (info.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "center" -> Gravity.CENTER_VERTICAL
                        "bottom" -> Gravity.BOTTOM
                        else -> Gravity.NO_GRAVITY
                    }

            val horizontal =
                    when (info.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "right" -> Gravity.RIGHT
                        else -> Gravity.NO_GRAVITY
                    }

            layoutParams.gravity = vertical or horizontal

            // insets
            var left = info.leftInset
            var right = info.rightInset
            var top = info.topInset
            val bottom = info.bottomInset

            // Centered overlays drop horizontal insets for images. Text uses the larger inset on
            // both sides so it stays centered, e.g. left 10 and right 30 become 30 and 30.
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                if (image != null) {
                    left = 0f
                    right = 0f
                } else if (right > left) left = right
                else right = left
            }

            // Unlike bind, this subtracts the offset. The ratio scales vertical insets: height
            // 1800, offset 200 and screen 2000 give 1600/2000 = 0.8, so a top inset of 50 becomes
            // 40 + 12 = 52 before layoutHeight.
            val totalHeight = height - topOffset
            val extra = totalHeight.toFloat() / UiUtil.screenHeight()
            layoutParams.leftMargin = UiUtil.layoutWidth(left + basePadding)
            layoutParams.rightMargin = UiUtil.layoutWidth(right + basePadding)
            val topMargin = UiUtil.layoutHeight(top * extra + basePadding, totalHeight)
            // A top-aligned overlay whose margin would fall inside the offset area is pushed below
            // it, e.g. margin 30 with offset 100 becomes 130.
            layoutParams.topMargin = if (vertical == Gravity.TOP && topMargin < topOffset) {
                topOffset + topMargin
            } else topMargin
            layoutParams.bottomMargin = UiUtil.layoutHeight(bottom * extra + basePadding, totalHeight)

            // set explicit max sizes, or default to natural dimensions
            if (info.imageMaxWidth > 0f && info.imageMaxHeight > 0f) {
                layoutParams.width = UiUtil.layoutWidth(info.imageMaxWidth)
                layoutParams.height = UiUtil.layoutHeight(info.imageMaxHeight, height)
            } else if (image != null) {
                val scaleRatio = UiUtil.imageScaleRatio(image.original_width, image.original_height)
                layoutParams.width = UiUtil.scaledImageWidth(image.original_width * scaleRatio)
                layoutParams.height = UiUtil.scaledImageHeight(image.original_height * scaleRatio, height)
            }

            addView(view, layoutParams)
        }
    }

    override fun isFullBleed(): Boolean = false

    override fun setCarouselPageActive(active: Boolean) {
        // Forwards activity changes only to overlay media views; the background image view is not
        // in this list.
        mediaViews.forEach { it.onActiveChanged(active) }
    }
    /**
     * Returns false, meaning the top inset is not consumed here.
     */
    override fun applyTopInset(topInset: Int) = false
}
