/*
 * FLMediaView is a frame that shows an image or, where VideoUtil allows video, a muted video, and
 * sizes itself to the media's aspect ratio once setMediaSize gives one. Its children (image, video
 * surface, play icon, spinner, busy indicator, download button) are created and added only when
 * first needed, and resetMedia hides them and clears the media state so the view can be reused. A
 * player is built in onAttachedToWindow only if setVideoUrl ran before that, and it is dropped on
 * detach. onActiveChanged and clicks on the play icon drive the player, the icon and progress
 * polling. Watch time is kept as a sum of closed intervals, each opened when polling starts and
 * closed on deactivation, detach or a read.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import flipboard.app.flipping.FlipUtil
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.UiUtil
import flipboard.toolbox.rx.ViewLifecycle
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.view.Activatable
import flipboard.usage.UsageTags
import flipboard.util.ErrorReporter
import flipboard.util.ImageLoader
import flipboard.util.VideoUtil
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class FLMediaView : FrameLayout, View.OnClickListener, Player.EventListener, Activatable {

    /**
     * Only onActiveChanged sets this.
     */
    var active: Boolean = false
        private set
    private var attached: Boolean = false
    private var loadView: FLChameleonImageView? = null
    private var imageView: ImageView? = null
    private var playIcon: ImageView? = null
    private var videoView: com.google.android.exoplayer2.ui.b? = null
    private var spinner: ProgressBar? = null
    private var player: SimpleExoPlayer? = null
    private var busyView: FLBusyView? = null
    /**
     * Intrinsic media size. Both must be above zero for onMeasure to use the aspect ratio; zero,
     * the default and the value after resetMedia, falls back to plain FrameLayout measuring.
     */
    private var mediaWidth: Int = 0
    private var mediaHeight: Int = 0
    private var videoUri: Uri? = null
    /**
     * Pending loader, consumed by the first click on the view and then cleared.
     */
    private var onDemandLoader: ImageLoader.OnDemandLoader? = null
    private var progressSubscription: Subscription? = null
    /**
     * elapsedRealtime at the start of the open watch interval; 0 means no interval is open.
     */
    private var watchStartTime: Long = 0
    /**
     * Milliseconds of closed intervals; resetMedia does not clear it.
     */
    private var totalWatchedTime: Long = 0
    /**
     * Receives playback progress as 0..100. Polling only starts while this is set, so it must be
     * assigned before activation or a replay click for progress and watch time to be tracked.
     */
    var durationCallback: ((Int) -> Unit)? = null
    /**
     * Gets the player's q() value after every playback state change while a player exists.
     */
    var bufferedListener: ((Int) -> Unit)? = null

    /**
     * -1 whenever no player exists: before attach, without a video URL, or after detach.
     */
    val videoDuration: Long
        get() = player?.n() ?: -1L


    val videoContentPosition: Long
        get() = player?.s() ?: -1L

    /**
     * Reading closes the open interval and leaves none open, so time after the read counts only
     * once startProgressPolling opens a new one.
     */
    fun getTotalWatchedTime(): Long {
        accumulateWatchTime()
        return totalWatchedTime
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * With a media size, one exact side fixes the other by ratio; with none exact, the media's own
     * size is used, clamped per side. Busy and load views keep the parent's specs so their own
     * layout params decide their size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (this.mediaWidth > 0 && this.mediaHeight > 0) {
            var width: Int
            var height: Int
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
                width = View.MeasureSpec.getSize(widthMeasureSpec)
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                    height = View.MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    // Example: width exactly 1080, media 1920x1080 gives 1080*1080/1920 = 607 with
                    // integer division; an AT_MOST limit of 500 lowers it to 500.
                    height = this.mediaHeight * width / this.mediaWidth
                    if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
                        height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec))
                    }
                }
            } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                height = View.MeasureSpec.getSize(heightMeasureSpec)
                // Example: height exactly 600, media 1600x900 gives width 1600*600/900 = 1066.
                width = this.mediaWidth * height / this.mediaHeight
                if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec))
                }
            } else {
                // Each side is clamped on its own, so the result can lose the media's ratio when
                // only one limit applies.
                width = this.mediaWidth
                if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec))
                }
                height = this.mediaHeight
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec))
                }
            }
            // The image, play icon and spinner are measured to fill the computed box exactly.
            val childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            if (imageView != null) {
                imageView!!.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }

            if (videoView != null) {
                // AT_MOST lets the video child pick a smaller size inside the box.
                val videoWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                val videoHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
                videoView!!.measure(videoWidthMeasureSpec, videoHeightMeasureSpec)
            }
            if (playIcon != null) {
                playIcon!!.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
            if (spinner != null) {
                spinner!!.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
            if (busyView != null) {
                measureChild(busyView, widthMeasureSpec, heightMeasureSpec)
            }
            if (loadView != null) {
                measureChild(loadView, widthMeasureSpec, heightMeasureSpec)
            }
            setMeasuredDimension(width, height)
        } else {
            // Without a media size, children are measured from their layout params as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Created once with a square size from fltoolbar_busyview_size, centered; later calls return
     * the same view.
     */
    private fun getOrCreateBusyView(): FLBusyView? {
        if (busyView == null) {
            busyView = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            val d = resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
            busyView!!.layoutParams = FrameLayout.LayoutParams(d, d, Gravity.CENTER)
            addView(busyView)
        }
        return busyView
    }

    /**
     * Download button tinted white/gray_light; its clicks reach onClick, which runs the pending
     * onDemandLoader.
     */
    private fun getOrCreateLoadView(): View? {
        if (loadView != null) {
            return loadView
        }
        loadView = FLChameleonImageView(context)
        loadView!!.setImageResource(R.drawable.icon_download)
        loadView!!.setTintColors(ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.gray_light))
        loadView!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        loadView!!.setOnClickListener(this)
        addView(loadView)
        return loadView
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    /**
     * Returns null rather than creating the image view when none exists.
     */
    fun getDrawable(): Drawable? {
        return if (imageView != null) {
            imageView!!.drawable
        } else null
    }

    /**
     * Once a video view exists, only its resize mode changes (4 for CENTER_CROP, 0 for any other
     * type) and the image view is untouched, so calling setVideoUrl or setVideoBlendColor first
     * changes which child this affects.
     */
    fun setScaleType(scaleType: ImageView.ScaleType) {
        if (videoView != null) {
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                videoView!!.setResizeMode(4)
            } else {
                videoView!!.setResizeMode(0)
            }
        } else {
            getOrCreateImageView().scaleType = scaleType
        }
    }

    /**
     * No layout is requested here; the size takes effect at the next measure pass.
     */
    fun setMediaSize(width: Int, height: Int) {
        this.mediaWidth = width
        this.mediaHeight = height
    }

    /**
     * Children are hidden, not removed, so they are reused. The player, listeners and watch totals
     * stay; clearing videoUri means a later attach builds no player unless setVideoUrl runs again.
     */
    fun resetMedia() {
        if (imageView != null) {
            imageView!!.setImageDrawable(null)
        }
        if (videoView != null) {
            videoView!!.visibility = View.GONE
        }
        videoUri = null
        if (spinner != null) {
            spinner!!.visibility = View.GONE
        }
        if (playIcon != null) {
            playIcon!!.visibility = View.GONE
        }
        if (busyView != null) {
            busyView!!.visibility = View.INVISIBLE
        }
        onDemandLoader = null
        if (loadView != null) {
            loadView!!.visibility = View.INVISIBLE
        }
        this.mediaWidth = 0
        this.mediaHeight = 0
    }

    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setBitmap(bitmap: Bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    /**
     * The first call adds an ImageView with CENTER_CROP. Children draw in the order added, so an
     * image view created after the video view draws above it.
     */
    fun getOrCreateImageView(): ImageView {
        if (imageView == null) {
            imageView = ImageView(context)
            imageView!!.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP

                // ImageView has no addView, so this call goes to the enclosing layout, with this
                // as the new ImageView.
                addView(this)
            }

        }
        return imageView!!
    }

    /**
     * Creating the video view also creates the play icon and spinner, both GONE, so the state
     * callbacks and onActiveChanged find them. The built-in controller is disabled.
     */
    private fun getOrCreateVideoView(): com.google.android.exoplayer2.ui.b? {
        if (videoView == null) {
            videoView = com.google.android.exoplayer2.ui.b(context)
            videoView!!.apply {
                setBackgroundColor(Color.BLACK)
                useController = false
                this@FLMediaView.addView(this)
            }
            getOrCreatePlayIcon()
            getOrCreateSpinner()
        }
        return videoView
    }

    /**
     * Stays GONE until playback pauses or ends; a click on it while visible replays from the
     * start.
     */
    private fun getOrCreatePlayIcon(): ImageView? {
        if (playIcon == null) {
            playIcon = ImageView(context)
            playIcon!!.apply {
                setImageDrawable(ColorUtil.loadDrawable(context, R.drawable.video_indicator))
                scaleType = ImageView.ScaleType.CENTER
                visibility = View.GONE
                isClickable = true
                setOnClickListener(this@FLMediaView)
                addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                })
            }
        }
        return playIcon
    }

    /**
     * The white progress tint is set only on API 21 and above; older versions keep the default
     * look.
     */
    private fun getOrCreateSpinner(): ProgressBar? {
        if (spinner == null) {
            spinner = ProgressBar(context)
            spinner!!.apply {
                visibility = View.GONE
                isIndeterminate = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    progressTintList = ColorStateList.valueOf(Color.WHITE)
                }
                addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                })
            }
        }
        return spinner
    }

    /**
     * Does nothing when VideoUtil.canPlayVideo() is false. The player is only built in
     * onAttachedToWindow, so this must run before the view is attached.
     */
    fun setVideoUrl(url: String) {
        if (VideoUtil.canPlayVideo()) {
            getOrCreateVideoView()!!.visibility = View.VISIBLE
            videoUri = Uri.parse(url)
        }
    }

    /**
     * Creates the video view, play icon and spinner if missing, even without a URL.
     */
    fun setVideoBlendColor(color: Int) {
        getOrCreateVideoView()!!.setBackgroundColor(color)
    }

    // Delegates to FrameLayout
    override fun setForeground(d: Drawable?) {
        super.setForeground(d)
    }

    /**
     * The player branch only acts on a true value when video can play; true without that leaves
     * the player alone, while false always pauses tracking and shows the play icon, creating it if
     * needed. Returns the flag it was given.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        this.active = active
        val drawable = if (imageView != null) imageView!!.drawable else null
        if (drawable is Animatable) {
            if (active) {
                drawable.start()
            } else {
                drawable.stop()
            }
        }
        if (player != null) {
            if (VideoUtil.canPlayVideo() && active) {
                if (playIcon != null) {
                    playIcon!!.visibility = View.GONE
                }
                player!!.a(true)
                startProgressPolling()
            } else if (!active) {
                getOrCreatePlayIcon()!!.visibility = View.VISIBLE
                if (player != null) {
                    player!!.a(false)
                }
                accumulateWatchTime()
                if (progressSubscription != null) {
                    progressSubscription!!.unsubscribe()
                    progressSubscription = null
                }
            }
        }
        return active
    }

    // Reports the playback position as a percentage every 400 ms
    private fun startProgressPolling() {
        // Without durationCallback no interval is opened, so totalWatchedTime does not grow during
        // this playback.
        if (durationCallback != null) {
            progressSubscription?.unsubscribe()
            // A replay folds in the interval still open before starting a new one.
            accumulateWatchTime()
            watchStartTime = SystemClock.elapsedRealtime()
            // Observable.interval emits on RxJava's computation scheduler by default, so
            // durationCallback runs off the main thread.
            progressSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .subscribe {
                        val duration = videoDuration
                        // Skips ticks while videoDuration is -1 or 0, as when no player exists.
                        if (duration > 0) {
                            // Example: videoContentPosition 15000 and videoDuration 60000 give
                            // 15000*100/60000 = 25.
                            val percent = (videoContentPosition * 100 / duration).toInt()
                            if (percent in 0..100) {
                                durationCallback?.invoke(percent)
                            } else {
                                ErrorReporter.report(IllegalStateException(
                                        "Position percentage is wrong. Current $videoContentPosition Position $duration"),
                                        UsageTags.forCategory(UsageEvent.EventCategory.item)
                                )
                            }
                        }
                    }
        }
    }

    /**
     * Calling it twice adds nothing the second time because the start is reset to 0.
     * elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
     */
    private fun accumulateWatchTime() {
        if (watchStartTime != 0L) {
            totalWatchedTime += SystemClock.elapsedRealtime() - watchStartTime
        }
        watchStartTime = 0L
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        val drawable = if (imageView != null) imageView!!.drawable else null
        // Checked once per attach: a drawable that becomes Animatable later gets no flip
        // subscription. The subscription stops the animation on each flip start and ends with the
        // view's lifecycle.
        if (attached && imageView != null && drawable is Animatable) {
            FlipUtil.flipEvents()
                    .filter(FlipStartedFilter)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(StopAnimationAction(imageView!!))
                    .compose(ViewLifecycle.bindTo(this))
                    .subscribe()
        }
        // Created once per attachment, muted, and only when a video view and its URL exist. Detach
        // releases it, so reattaching builds a new one.
        if (player == null && videoView != null && videoUri != null) {
            val bandwidthMeter = DefaultBandwidthMeter()
            val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
            val trackSelector = DefaultTrackSelector(trackSelectionFactory)
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
            player!!.a(this)
            videoView!!.setPlayer(player)
            // Volume 0 keeps the video muted.
            player!!.volume = 0f
            // Requests use the first part of the app's user agent as split by
            // UiUtil.splitUserAgent.
            val dataSourceFactory = DefaultHttpDataSourceFactory(UiUtil.splitUserAgent(FlipboardManager.instance.userAgent).first)
            val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)

            player!!.prepare(videoSource)
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detached time is not watched: the interval closes and polling stops with the player.
        accumulateWatchTime()
        progressSubscription?.unsubscribe()
        progressSubscription = null
        releasePlayer()
    }

    /**
     * Synchronized on the view. Clearing player after j() makes repeated calls do nothing and
     * sends the getters back to -1.
     */
    @Synchronized
    private fun releasePlayer() {
        if (player != null) {
            player!!.j()
            player = null
        }
    }

    /**
     * Values in [0, 1), such as 0.4, update the busy view and create it if needed; 1.0 or above,
     * or anything negative, hides it if it exists.
     */
    fun setDownloadProgress(progress: Float) {
        if (progress >= 0 && progress < 1) {
            getOrCreateBusyView()!!.setProgressPercent(progress)
        } else if (busyView != null) {
            busyView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Only shows the download button; the loader runs on the next click.
     */
    fun setOnDemandImageUrl(onDemandLoader: ImageLoader.OnDemandLoader) {
        this.onDemandLoader = onDemandLoader
        getOrCreateLoadView()!!.visibility = View.VISIBLE
    }

    /**
     * The view argument is ignored, so the state decides: a visible play icon with a player
     * replays from 0, and a pending loader loads. Both can run on one click.
     */
    override fun onClick(view: View) {
        if (playIcon != null && playIcon!!.visibility == View.VISIBLE && player != null) {
            player!!.seekTo(0L)
            player!!.a(true)
            // The icon fades to alpha 0, then HideViewRunnable hides it and restores alpha for the
            // next time it is shown.
            playIcon!!.animate().alpha(0f).withEndAction(HideViewRunnable(playIcon!!))
            startProgressPolling()
        }
        // The loader is used once: it is prepared, loads into this view, and is cleared, so a
        // second click does nothing.
        if (onDemandLoader != null) {
            onDemandLoader!!.prepare()
            onDemandLoader!!.loadInto(this)
            if (loadView != null) {
                loadView!!.visibility = View.INVISIBLE
            }
            onDemandLoader = null
        }
    }

    override fun a(timeline: Timeline) {

    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    /**
     * The end state reports 100 and shows the play icon so a click can replay. Buffering shows the
     * spinner and ready hides it.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            if (durationCallback != null) {
                durationCallback!!.invoke(100)
            }

            if (playIcon != null) {
                playIcon!!.visibility = View.VISIBLE
            }
        }
        if (playbackState == Player.STATE_BUFFERING) {
            if (spinner != null) {
                spinner!!.visibility = View.VISIBLE
            }
        }
        if (playbackState == Player.STATE_READY) {
            if (spinner != null) {
                spinner!!.visibility = View.GONE
            }
        }
        if (player != null) {
            bufferedListener?.invoke(player!!.q())
        }
    }

    override fun c_() {

    }

    override fun d_() {

    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }


    override fun e_() {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

}
