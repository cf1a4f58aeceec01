/*
 * Shows a feed item that wraps a Facebook native ad as a card with a title, a sponsored
 * attribution, optional media, an excerpt and a call-to-action button. bind fills the child views
 * from the item's referenced content and passes the ad's native object to the Facebook MediaView
 * and AdChoicesView. Two flags, attachedToWindow and adRegistered, make sure the view is
 * registered for ad interaction only while attached, and it is unregistered on detach or rebind.
 * onMeasure sizes the children, shrinking the title until it fits and scaling the media to the
 * image's aspect ratio, and stores a gravity that onLayout then reads to place the excerpt and the
 * button.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import flipboard.resources.R.color as ColorRes
import flipboard.resources.R.dimen as DimenRes
import flipboard.resources.R.id as IdRes
import flipboard.resources.R.layout as LayoutRes
import flipboard.resources.R.string as StringRes
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bind
import flipboard.gui.dimen
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Format
import flipboard.util.TextFitUtil
import flipboard.util.activity

/**
 * A LayoutHelperView that does its own measuring and layout and serves as a SectionItem that
 * cannot be selected or dragged.
 */
class FacebookAdItemView(context: Context) : LayoutHelperView(context), SectionItem {
    private val titleView: FLTextView by bind(IdRes.item_facebook_ad_title)
    private val excerptView: FLStaticTextView by bind(IdRes.item_facebook_ad_excerpt)
    private val callToActionButton: FLTextView by bind(IdRes.item_facebook_ad_call_to_action)
    private val promotedTextView: FLTextView by bind(IdRes.item_facebook_ad_promoted_text)
    private val imageView: FLMediaViewGroup by bind(IdRes.item_facebook_ad_image)
    private val adChoicesContainer: FrameLayout by bind(IdRes.item_facebook_ad_choices_container)
    private val facebookMediaView: MediaView by bind(IdRes.item_facebook_ad_media)
    private val mediaLayout: FrameLayout by bind(IdRes.item_facebook_ad_media_layout)
    private val itemSpace by dimen(DimenRes.item_space)
    private val itemSpaceOverFlow by dimen(DimenRes.item_space_overflow)
    /**
     * bind sets this to the item as given. It has to be set before the view is attached or
     * measured, because registerNativeAd and onMeasure both read it.
     */
    private lateinit var adItem: FeedItem
    /**
     * Holds the item's refersTo content and stays unset for an item without one. getItem returns
     * it.
     */
    private lateinit var contentItem: FeedItem
    private var attachedToWindow = false
    /**
     * True between a registerViewForInteraction call and the matching unregisterView call, so the
     * view is never registered twice.
     */
    private var adRegistered = false
    /**
     * onMeasure writes this and onLayout reads it. BOTTOM puts the button at the bottom end, and
     * CENTER_VERTICAL puts the excerpt on the same row as the button.
     */
    private var excerptGravity = Gravity.BOTTOM

    init {
        inflate(context, LayoutRes.item_facebook_ad, this)
        // The bottom padding uses the overflow dimension instead of the item space used on the
        // other three sides.
        if (FlipboardManager.instance.usesItemSpacing()) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverFlow)
        }
    }

    override fun bind(section: Section?, item: FeedItem?) {
        // A null item leaves the previous binding and any registration in place.
        if (item == null) return
        // A view rebound while registered lets go of its old ad first, so the new one registers.
        if (adRegistered) {
            adItem.facebookNativeAd?.unregisterView()
            adRegistered = false
        }
        adItem = item
        // Only the referenced content fills the views. Without refersTo, adItem changes but the
        // views keep their old content.
        item.refersTo?.run {
            contentItem = this
            // This registers at once only if the view is already attached. Otherwise
            // onAttachedToWindow does it.
            registerNativeAd()
            val overrideLabel = contentItem.reason?.text
            val sponsored = resources.getString(StringRes.sponsored_title).toUpperCase()

            // A reason text overrides the label. Without one, the label is the upper-cased
            // sponsored title formatted together with the author name.
            promotedTextView.text = overrideLabel ?: Format
                    .format(context.getString(StringRes.publisher_author_attribution_format), sponsored, contentItem.authorDisplayName)

            titleView.run {
                // A null or blank title hides the view, so the title takes no height in onMeasure.
                contentItem.strippedTitle?.takeIf { it.isNotBlank() }?.apply {
                    text = this
                    visibility = View.VISIBLE
                } ?: run {
                    visibility = View.GONE
                }
            }

            excerptView.run {
                contentItem.strippedExcerptText?.takeIf { it.isNotBlank() }?.apply {
                    text = this
                    visibility = View.VISIBLE
                } ?: run {
                    visibility = View.GONE
                }
            }
            excerptView.setEllipsisOptions(null, 0, 0)

            val callToActionText = contentItem.callToActionText
            if (!TextUtils.isEmpty(callToActionText)) {
                callToActionButton.text = callToActionText
                callToActionButton.visibility = View.VISIBLE
                // The button text color is set on every bind, not taken from the layout.
                callToActionButton.setTextColor(ColorUtil.getColor(context, ColorRes.gray_medium))
            } else {
                callToActionButton.visibility = View.GONE
            }

            val image = contentItem.availableImage
            // The remote flag picks which view shows the image, the app's own media group or the
            // Facebook MediaView. The other view is always hidden, and with no image both are
            // hidden.
            if (RemoteConfig.instance.DisableFacebookMediaView) {
                if (image != null) {
                    imageView.visibility = View.VISIBLE
                    FLMediaViewGroup.bindImages(imageView, listOf(image), null, null)
                } else {
                    imageView.visibility = View.GONE
                }
                facebookMediaView.visibility = View.GONE
            } else {
                if (image != null) {
                    facebookMediaView.visibility = View.VISIBLE
                    // The MediaView gets the native ad object itself. The image only decides
                    // whether the view is shown.
                    facebookMediaView.setNativeAd(item.facebookNativeAd)
                } else {
                    facebookMediaView.visibility = View.GONE
                }
                imageView.visibility = View.GONE
            }

            // The AdChoices control appears only together with an image. removeAllViews stops
            // controls from piling up when the view is rebound.
            if (image != null) {
                val adOptionsView = AdChoicesView(context, item.facebookNativeAd)
                adChoicesContainer.removeAllViews()
                adChoicesContainer.addView(adOptionsView)
                adChoicesContainer.visibility = View.VISIBLE
            } else {
                adChoicesContainer.visibility = View.GONE
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        registerNativeAd()
    }

    override fun onDetachedFromWindow() {
        // The view is unregistered before super runs, so a later reattach through registerNativeAd
        // registers it again.
        attachedToWindow = false
        if (adRegistered) {
            adItem.facebookNativeAd?.unregisterView()
            adRegistered = false
        }
        super.onDetachedFromWindow()
    }

    private fun registerNativeAd() {
        // If the view is not yet attached, registration waits for onAttachedToWindow. If it is
        // already registered, the call does nothing.
        if (attachedToWindow && !adRegistered) {
            adItem.facebookNativeAd?.registerViewForInteraction(this)
            // The flag is set even when the item has no native ad, so later calls skip
            // registration until the view is detached or rebound.
            adRegistered = true
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = widthSize - paddingLeft - paddingRight
        val contentHeight = heightSize - paddingTop - paddingBottom

        // Dividing by density turns pixels into dp, the unit of the 230, 130, 370 and 35
        // thresholds below.
        val density = activity.resources.displayMetrics.density
        val actualWidth = contentWidth / density
        val actualHeight = contentHeight / density
        val titleLength = titleView.text.length

        val image = adItem.refersTo?.availableImage
        val imageWidth = image?.original_width ?: 0
        val imageHeight = image?.original_height ?: 0

        val mediaLayoutParams = mediaLayout.layoutParams as MarginLayoutParams

        measureChildView(callToActionButton, widthMeasureSpec, heightMeasureSpec)

        var usedHeight = callToActionButton.measuredHeight()
        // The button's height is kept so that the excerpt check can remove it from the used height
        // later.
        val excerptMinimumHeight = usedHeight

        // The attribution is measured with the button height already counted as used.
        measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        usedHeight += promotedTextView.measuredHeight()

        val availableHeight = contentHeight - usedHeight

        // For example, content of 300dp by 350dp passes the tiny checks because 300 is at least
        // 230 and 350 is at least 130. Since 350 is under 370, it starts at the small phone size.
        var titleAppearanceDimen = when {
            actualWidth < 230 || actualHeight < 130 -> // extra small phone
                DimenRes.section_post_title_tiny
            actualHeight < 370                      -> // small phone
                DimenRes.section_post_title_small_phone
            else                                    ->
                DimenRes.section_post_title_normal_phone
        }

        var titleTextSize = activity.resources.getDimensionPixelSize(titleAppearanceDimen)

        val titleLayoutParams = titleView.layoutParams as MarginLayoutParams
        val titleWidth = contentWidth - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin
        // This gives the extra pixels per line beyond the text size. For example, 20px text with
        // multiplier 1.2 and no extra spacing gives 4px.
        val titleLineSpace = titleTextSize * titleView.lineSpacingMultiplier + titleView.lineSpacingExtra - titleTextSize

        // Step the title size down until the title fits or the smallest size is reached
        while (titleAppearanceDimen != DimenRes.section_post_title_tiny
                && !TextFitUtil.fits(titleWidth, availableHeight, titleLength,
                        titleView.maxLines, titleTextSize, titleLineSpace)) {
            // The size only ever moves down, from normal to small to tiny. Tiny ends the loop even
            // if the title still does not fit.
            if (titleAppearanceDimen == DimenRes.section_post_title_normal_phone) {
                titleAppearanceDimen = DimenRes.section_post_title_small_phone
            } else if (titleAppearanceDimen == DimenRes.section_post_title_small_phone) {
                titleAppearanceDimen = DimenRes.section_post_title_tiny
            }
            titleTextSize = activity.resources.getDimensionPixelSize(titleAppearanceDimen)
        }

        titleTextSize = activity.resources.getDimensionPixelSize(titleAppearanceDimen)
        // In pixels, matching getDimensionPixelSize.
        titleView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)

        // The title is measured after the attribution, and the used height then grows by the
        // title's height.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        usedHeight += titleView.measuredHeight()

        // The media takes whatever height the title and attribution leave, after its own margins.
        if (mediaLayout.visibility == View.VISIBLE) {
            val availableHeight = contentHeight - usedHeight - mediaLayoutParams.topMargin - mediaLayoutParams.bottomMargin
            val availableWidth = contentWidth - mediaLayoutParams.leftMargin - mediaLayoutParams.rightMargin
            // Keeps the image's aspect ratio at the full width, capped by the remaining height.
            // For example, width 1000 and a 1200x800 image give 666px unless less height is left.
            // Without an image width there is nothing to show, and the media gets no height.
            val mediaHeight = if (imageWidth > 0) Math.min(availableWidth * imageHeight / imageWidth, availableHeight) else 0

            mediaLayout.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY)
            )

            usedHeight += mediaLayout.measuredHeight()
        }

        if (excerptView.visibility == View.VISIBLE) {
            val excerptLayoutParams = excerptView.layoutParams as MarginLayoutParams
            // The button height is removed again, so the excerpt can be measured against the
            // button's row when space is tight.
            val usedWithoutCallToAction = usedHeight - excerptMinimumHeight
            // This is the free height in dp once the excerpt's minimum lines and top margin are
            // taken off. For example, 600px of content, 400px used, 2 lines of 40px, a 10px margin
            // and density 2 give (600-400-80-10)/2 = 55dp, which is above 35, so BOTTOM is chosen.
            val emptySpaceHeight = (contentHeight - usedWithoutCallToAction - excerptView.lineHeight * excerptView.minLines - excerptLayoutParams.topMargin).toFloat() / density
            if (emptySpaceHeight >= 0) {
                if (emptySpaceHeight > 35) {
                    excerptGravity = Gravity.BOTTOM
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    // Little room left: the excerpt shares its row with the call-to-action button
                    excerptGravity = Gravity.CENTER_VERTICAL
                    measureChildWithMargins(excerptView, widthMeasureSpec, leftMargin(callToActionButton), heightMeasureSpec, usedWithoutCallToAction)
                }
            } else {
                // If even the minimum excerpt lines do not fit, the excerpt is hidden. The next
                // bind that has excerpt text shows it again.
                excerptView.visibility = View.GONE
            }
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        // onLayout stacks the children from the top: the centered media first, then the title,
        // then the attribution. Each layoutChild result is added to currentTop.
        var currentTop = paddingTop + layoutChild(mediaLayout, paddingTop, paddingLeft, right, Gravity.CENTER)
        currentTop += layoutChild(titleView, currentTop, paddingLeft, right, Gravity.START)
        currentTop += layoutChild(promotedTextView, currentTop, paddingLeft, right, Gravity.START)
        // This uses the gravity chosen in the last onMeasure. The excerpt ends at its left margin,
        // and the button is centered vertically between currentTop and the bottom at the right
        // edge.
        if (excerptGravity == Gravity.CENTER_VERTICAL) {
            layoutChild(excerptView, currentTop, paddingLeft, leftMargin(excerptView), Gravity.START)
            measuredHeightLayout(callToActionButton, right, currentTop, bottom, Gravity.CENTER)
        } else {
            layoutChild(excerptView, currentTop, paddingLeft, right, Gravity.START)
            // Otherwise the button goes at the bottom end, below the full-width excerpt.
            layoutChildEnd(callToActionButton, bottom, paddingLeft, right, Gravity.END)
        }
    }

    /**
     * This returns the referenced content, not the ad wrapper that bind received.
     */
    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): FacebookAdItemView {
        return this
    }

    /**
     * This is left empty. Taps on the ad are handled through registerViewForInteraction in
     * registerNativeAd.
     */
    override fun setClickListener(position: Int, listener: View.OnClickListener?) {}

    /**
     * No position in this card can be selected.
     */
    override fun isSelectableAt(position: Int): Boolean {
        return false
    }

    override fun isDraggable(): Boolean {
        return false
    }
}
