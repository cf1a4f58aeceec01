/*
 * Robolectric tests that bind feed items parsed from JSON into section item views (an image
 * overlay, a package link tile and a native-ad card), attach them to a bare activity, and check
 * layout params, colors, text, click destinations and ad registration. Each test builds a FeedItem
 * through item(), which points S/ URLs at the local TestServer. It then attaches the view with
 * show(), which lets the main looper run pending work. Clicks are read back with opened(), which
 * consumes one recorded activity start per call. Tracking hits are read from the server's request
 * log.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.View.MeasureSpec.*
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView.ScaleType
import android.widget.TextView
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.google.gson.Gson
import flipboard.TestServer
import flipboard.core.R.id
import flipboard.curatedpackage.PackageFeedActivity.Companion.EXTRA_NAV_FROM
import flipboard.curatedpackage.PackageFeedActivity.Companion.EXTRA_SECTION_ID
import flipboard.gui.FLMediaView
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The w360dp-h720dp qualifier fixes the screen size, so the margins, widths and text sizes
 * asserted below depend on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class SectionItemViewsTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, which serves
     * the S/ URLs and records requests.
     */
    @get:Rule val server = TestServer()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A getter, so each read asks the section store again instead of keeping one Section.
     */
    val section get() = FlipboardManager.instance.getSectionStore().getSection("pkg-weekend")
    /**
     * Every "S/" becomes the server's base URL plus a slash before Gson parses the JSON; for
     * example, S/img/tile1.png becomes <baseUrl>/img/tile1.png.
     */
    fun item(json: String) = Gson().fromJson(json.replace("S/", server.server.baseUrl + "/"), FeedItem::class.java)
    /**
     * Idling the main looper after setContentView runs posted layout and attach work before the
     * test inspects the view.
     */
    fun <V : View> show(v: V) = v.also { activity.setContentView(it); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Each call consumes one recorded start. A section launch reads as "<section id> <nav from>",
     * anything else as "<action> <data>". With no start left, getStringExtra is called on null and
     * throws.
     */
    fun opened() = shadowOf(activity).nextStartedActivity.run { getStringExtra(EXTRA_SECTION_ID)?.plus(" " + getStringExtra(EXTRA_NAV_FROM)) ?: "$action $dataString" }
    /**
     * Flattens the params into gravity, left, top, right and bottom margins, width and height, so
     * one assertEquals checks placement.
     */
    fun View.lp() = (layoutParams as FrameLayout.LayoutParams).run { listOf(gravity, leftMargin, topMargin, rightMargin, bottomMargin, width, height) }
    /**
     * Throws ClassCastException if the background is not a ColorDrawable.
     */
    fun View.bg() = (background as ColorDrawable).color
    /**
     * One Boolean per id, in the given order; GONE and INVISIBLE both read false.
     */
    fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }
    fun View.text(i: Int) = findViewById<TextView>(i).text.toString()
    /**
     * Children are read by position, so these helpers depend on the order in which the view adds
     * its image, overlay and text.
     */
    fun ViewGroup.media(i: Int) = getChildAt(i) as FLMediaView
    fun ViewGroup.scale(i: Int) = media(i).getOrCreateImageView().scaleType
    /**
     * Each overlay gets index 0 and offsets 100 and 620 before binding, so the margin expectations
     * in both overlay tests assume those values.
     */
    fun overlay(json: String) = show(ItemOverlayView(activity).apply { setIndex(0); setOffsets(100, 620); bind(section, item(json)) })

    @Test fun overlayShowsImageAndPageOverlays() {
        val view = overlay("""{"type":"image","image":{"largeURL":"S/img/post1.png","original_width":120,"original_height":80,"colors":["#336699"]},
            "overlayCustomizations":[{"image":{"largeURL":"S/img/avatar.png","original_width":48,"original_height":48,"noCrop":true},
            "horizontalAlignment":"center","verticalAlignment":"top","leftInset":40,"topInset":36,"clickOutURL":"https://e.com/x"},
            {"text":"Hi","fontWeight":"bold","fontType":"serif","fontSize":20,"lineHeightMultiple":1.5,"horizontalAlignment":"center","leftInset":10,
            "rightInset":30,"imageMaxWidth":100,"imageMaxHeight":50,"clickOutURL":"S/section/topic-travel"},{"targetMultipageIndex":1,"text":"p2"}]}""")
        val image = view.media(0)
        val overlay = view.media(1)
        val text = view.getChildAt(2) as TextView
        // Waits until the image fetched from the test server has a drawable before its scale type
        // and background are checked.
        idleUntil { image.getDrawable() != null }
        // Three children are expected for three customizations, because the one targeting page 1
        // adds nothing while index 0 is set.
        assertEquals(listOf(3, ScaleType.FIT_CENTER, ScaleType.CENTER_INSIDE, 0xFF24476B.toInt()),
                listOf(view.childCount, view.scale(0), view.scale(1), view.bg()))
        // 0x31 is Gravity.TOP or CENTER_HORIZONTAL, matching the top and center alignments; 48 by
        // 48 is the overlay image's original size.
        assertEquals(listOf(0x31, 12, 138, 12, 12, 48, 48), overlay.lp())
        // 0x01 is CENTER_HORIZONTAL alone, since no vertical alignment is given; the size equals
        // imageMaxWidth 100 and imageMaxHeight 50.
        assertEquals(listOf(0x01, 42, 12, 42, 12, 100, 50), text.lp())
        assertEquals(listOf(FlipboardManager.instance.getBoldSerifTypeface(), 1.5f, Color.WHITE, 18f),
                listOf(text.typeface, text.lineSpacingMultiplier, text.currentTextColor, text.textSize))
        overlay.performClick()
        text.performClick()
        // opened() runs once per click: the section link opens with nav-from "advertisement", and
        // the outside link opens as an ACTION_VIEW intent.
        assertEquals(listOf("topic-travel advertisement", "android.intent.action.VIEW https://e.com/x"), listOf(opened(), opened()))
        view.setCarouselPageActive(true)
        assertEquals(listOf(true, false), listOf(overlay.active, image.active))
    }

    @Test fun overlayZoomAndAdClickOut() {
        // An image with nearly the screen's proportions, 360 by 700, is expected to be cropped to
        // fill over a transparent background.
        val zoomed = overlay("""{"type":"image","image":{"original_width":360,"original_height":700}}""")
        assertEquals(listOf(Color.TRANSPARENT, ScaleType.CENTER_CROP), listOf(zoomed.bg(), zoomed.scale(0)))
        // With flintAd set, a click-out should hit clickValue (with ad_id and user_initiated
        // appended) and every clickTrackingUrls entry.
        val ad = overlay("""{"type":"image","image":{"original_width":120,"original_height":80},"flintAd":{"ad_id":"a1"},"clickValue":"S/track/c",
            "clickTrackingUrls":["S/track/ct"],"overlayCustomizations":[{"text":"Go","clickOutURL":"S/section/topic-cooking"}]}""")
        ad.getChildAt(1).performClick()
        assertEquals(listOf(Color.BLACK, "topic-cooking advertisement"), listOf(ad.bg(), opened()))
        // The tracking hits arrive asynchronously, so the test waits for both and compares them as
        // a set, ignoring arrival order.
        idleUntil { server.requests("GET /track/").size == 2 }
        assertEquals(setOf("GET /track/c?ad_id=a1&user_initiated=0", "GET /track/ct"), server.requests("GET /track/").toSet())
    }

    @Test fun packageLinkTile() {
        val view = show(PackageLinkItemView(activity).apply { bind(section, item("""{"title":"Cooking","description":"Recipes",
            "section":{"remoteid":"topic-cooking","tileImage":{"largeURL":"S/img/tile1.png"}},"authorDisplayName":"Ana",
            "authorImage":{"largeURL":"S/img/avatar.png"},"sectionLinks":[{"remoteid":"author-ana","type":"author"}]}""")) })
        idleUntil { view.findViewById<FLMediaView>(id.package_link_item_image).getDrawable() != null }
        val author = view.findViewById<TextView>(id.package_link_item_author)
        // The author link needs LinkMovementMethod, or its ClickableSpan would never receive the
        // tap.
        assertEquals(listOf("Cooking", "Recipes", "by Ana", Color.WHITE, true), listOf(id.package_link_item_title, id.package_link_item_subtitle,
                id.package_link_item_author).map { view.text(it) } + author.currentTextColor + (author.movementMethod is LinkMovementMethod))
        (author.text as Spanned).run { getSpans(0, length, ClickableSpan::class.java).single().onClick(author) }
        assertEquals("author-ana layout", opened())
        // The share action is the action bar's first child, the slot that
        // setActionClickListener(0, ...) binds.
        val share = view.findViewById<ViewGroup>(id.package_link_item_action_bar).getChildAt(0) as TextView
        var tapped = false
        view.setActionClickListener(0) { tapped = true }
        share.performClick()
        assertEquals(listOf(Color.WHITE, true), listOf(share.currentTextColor, tapped))
    }

    /**
     * The default more adds an excerpt, a call to action and an author; a NativeAd is set on the
     * item before binding.
     */
    fun fbAd(title: String = "Bake", more: String = ""","excerptText":"Flour.","callToActionText":"Order","authorDisplayName":"Acme"""") =
        FacebookAdItemView(activity).apply { bind(section, item("""{"refersTo":{"title":"$title"$more,"image":{"largeURL":"S/img/post1.png",
        "original_width":120,"original_height":80}}}""").apply { facebookNativeAd = NativeAd(activity, "p1") }) }
    /**
     * The tests index into this array, so its order matters: promoted text, title, excerpt, call
     * to action, media, image, AdChoices container.
     */
    val fb = intArrayOf(id.item_facebook_ad_promoted_text, id.item_facebook_ad_title, id.item_facebook_ad_excerpt, id.item_facebook_ad_call_to_action,
            id.item_facebook_ad_media, id.item_facebook_ad_image, id.item_facebook_ad_choices_container)

    @Test fun facebookAdRegistersWhileAttachedAndMeasuresToFit() {
        val view = fbAd()
        val ad = (view.findViewById<ViewGroup>(fb[6]).getChildAt(0) as AdChoicesView).nativeAd!!
        // Binding alone must not register the view; registration is expected only once it is
        // attached.
        assertEquals(null, ad.registeredView)
        show(view)
        assertEquals(listOf(view, ad), listOf(ad.registeredView, view.findViewById<MediaView>(fb[4]).getNativeAd()))
        assertEquals(listOf("SPONSORED · Acme", "Bake", "Flour.", "Order"), fb.take(4).map { view.text(it) })
        assertEquals(listOf(true, true, true, true, true, false, true), view.shown(*fb))
        // Replacing the content view detaches the ad view, which should unregister it.
        activity.setContentView(View(activity))
        assertEquals(null, ad.registeredView)
        RemoteConfig.instance.DisableFacebookMediaView = true
        // With a blank title and a reason, the reason fills the promoted line, and only the image
        // and AdChoices stay visible.
        val plain = fbAd(" ", ""","reason":{"text":"Why"}""")
        assertEquals(listOf("Why", false, false, false, false, true, true), listOf(plain.text(fb[0])) + plain.shown(*fb.drop(1).toIntArray()))
        fun measured(title: String, h: Int) = show(fbAd(title)).apply { measure(makeMeasureSpec(360, EXACTLY), makeMeasureSpec(h, EXACTLY)) }
        // Longer titles shrink: 12, 100 and 200 characters are expected at 24, 20 and 16 px.
        assertEquals(listOf(24f, 20f, 16f), listOf(12, 100, 200).map { measured("x".repeat(it), 720).findViewById<TextView>(fb[1]).textSize })
        // At height 720 the excerpt takes the full 360 width; at 430 it narrows to 327.
        assertEquals(listOf(360, 327), listOf(720, 430).map { measured("x", it).findViewById<View>(fb[2]).measuredWidth })
    }

    @Test fun facebookAdRebindsAndMeasuresWithoutImageOrContent() {
        val view = show(fbAd())
        val first = (view.findViewById<ViewGroup>(fb[6]).getChildAt(0) as AdChoicesView).nativeAd!!
        val next = item("""{"refersTo":{"title":"Soup"}}""").apply { facebookNativeAd = NativeAd(activity, "p2") }
        // Rebinding an attached view must move registration from the first ad to the second.
        view.bind(section, next)
        view.measure(makeMeasureSpec(360, EXACTLY), makeMeasureSpec(720, EXACTLY))
        // The new item has no image, so the media layout is expected to measure zero high.
        assertEquals(listOf(null, view, 0), listOf(first.registeredView, next.facebookNativeAd!!.registeredView,
                view.findViewById<View>(id.item_facebook_ad_media_layout).measuredHeight))
        // An empty item without an ad must bind and attach without throwing.
        show(FacebookAdItemView(activity).apply { bind(section, item("{}")) })
    }
}
