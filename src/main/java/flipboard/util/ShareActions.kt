package flipboard.util

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FlapResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/**
 * The actions a user takes on a section or an item. Each server call runs off the main thread; a
 * snackbar tells its outcome.
 */
object ShareActions {
    private fun client() = FlipboardManager.instance.flap().client()

    /** Sends the request; on success runs onSuccess and shows doneText (when given), else says it failed. */
    private fun send(activity: BaseActivity, request: Observable<FlapResult>, doneText: CharSequence?, onSuccess: () -> Unit = {}) {
        val failed = { ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.action_failed) }
        ColorUtil.applySchedulers(request).subscribe({ result ->
            if (!result.success) failed()
            else {
                onSuccess()
                if (doneText != null) ShareHelper.showSnackbar(activity.snackbarContainer(), doneText)
            }
        }, { failed() })
    }

    /** A yes/no sheet: the button calls onConfirm; Cancel, back or a tap outside call onBackOut. */
    private fun confirm(activity: BaseActivity, message: CharSequence, buttonRes: Int, onConfirm: View.OnClickListener, onBackOut: View.OnClickListener) {
        val view = activity.snackbarContainer()
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(buttonRes) { _, _ -> onConfirm.onClick(view) }
                .setNegativeButton(R.string.dialog_cancel) { d, _ -> d.cancel() }
                .setOnCancelListener { onBackOut.onClick(view) }
                .show()
    }

    private fun chooser(activity: BaseActivity, subject: String?, link: String?) {
        if (link == null) return ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.nothing_to_share)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link).putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
    }

    /** Lists the user's magazines from the server; the chosen one gets the URL. Without a URL there is nothing to add. */
    private fun pickMagazine(activity: BaseActivity, url: String?, titleColorRes: Int, onAdded: (() -> Unit)?) {
        if (url == null) return ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.nothing_to_share)
        ColorUtil.applySchedulers(FlipboardManager.instance.user().refresh()).subscribe({ user ->
            val magazines = user.magazines.orEmpty()
            if (magazines.isEmpty()) return@subscribe ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.no_magazines)
            DialogBuilder.DialogBuilderFactory.create(activity).apply {
                setTitle(R.string.flip_into_title)
                for (magazine in magazines) {
                    addTextItem(magazine.title ?: magazine.remoteid) {
                        send(activity, client().flip(url, magazine.remoteid), activity.getString(R.string.flipped_into_format, magazine.title)) { onAdded?.invoke() }
                    }.titleView.setTextColor(ColorUtil.getColor(activity, titleColorRes))
                }
            }.show()
        }, { ShareHelper.showSnackbar(activity.snackbarContainer(), activity, R.string.action_failed) })
    }

    /** A share chooser with the section's link. */
    fun share(activity: BaseActivity, section: Section, navFrom: String?) = chooser(activity, section.title(), section.meta.sectionLink)

    /** Flips the section's link into one of the user's magazines; titleColorRes colours their names. */
    fun flip(activity: BaseActivity, section: Section, navFrom: String?, titleColorRes: Int) =
            pickMagazine(activity, section.meta.sectionLink, titleColorRes, null)

    /** Adds the item's URL to one of the user's magazines, then calls onAdded. The anchors and click location place nothing here. */
    fun showAddDialog(activity: BaseActivity, shareAnchor: View?, section: Section, item: FeedItem, navFrom: String?,
                      onAdded: (() -> Unit)?, saveAnchor: View?, clickLocation: Int) =
            pickMagazine(activity, item.sourceURL, R.color.black, onAdded)

    /** Likes the item, or unlikes it when liked. */
    fun toggleLike(item: FeedItem, activity: BaseActivity, section: Section, navFrom: String?) {
        val primary = item.primaryItem
        val liked = !primary.isLiked
        send(activity, client().like(primary.socialId, liked), activity.getString(if (liked) R.string.item_was_liked_state else R.string.like_removed)) {
            primary.isLiked = liked
        }
    }

    fun shareItem(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String?) = chooser(activity, item.title, item.sourceURL)

    fun viewOnWeb(activity: BaseActivity, item: FeedItem) = ShareHelper.openUrl(activity, item.sourceURL)

    /** Saves the item's URL to the user's read-later service. */
    fun saveForLater(activity: BaseActivity, item: FeedItem, section: Section) {
        val service = FlipboardManager.instance.user().readLaterService() ?: return
        send(activity, client().readLater(item.sourceURL, service.id), activity.getString(R.string.save_to_service_done_format, service.displayName()))
    }

    /** Asks first; confirming mutes the item's domain on the server and calls onConfirm, backing out calls onBackOut. */
    fun muteDomain(activity: BaseActivity, item: FeedItem, onConfirm: View.OnClickListener, onBackOut: View.OnClickListener) {
        val domain = item.sourceDomain ?: return
        confirm(activity, activity.getString(R.string.mute_domain_confirm_format, domain), R.string.mute_button, View.OnClickListener {
            send(activity, client().muteDomain(domain), activity.getString(R.string.domain_muted_format, domain))
            onConfirm.onClick(it)
        }, onBackOut)
    }

    /** Removes the item from the section on the server, then reloads the section. */
    fun removeItem(activity: BaseActivity, item: FeedItem, section: Section) =
            send(activity, client().removeItem(section.meta.getRemoteid(), ShareHelper.removableItemId(section, item)), activity.getString(R.string.item_removed)) {
                SectionFetcher.refresh(section, true)
            }

    /** Makes the item the section's cover on the server, then reloads the section. */
    fun promoteToCover(activity: BaseActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String?) =
            send(activity, client().promoteToCover(section.meta.getRemoteid(), item.id), activity.getString(R.string.promoted_to_cover)) {
                SectionFetcher.refresh(section, true)
            }

    object ActionSheetBuilder {
        /**
         * Asks to confirm a report of the item. Confirming flags it on the server under flagType and
         * calls onConfirm; with thank set the sheet thanks the user itself once the server took it.
         * Backing out calls onBackOut.
         */
        fun show(activity: BaseActivity, section: Section, item: FeedItem, flagType: String, thank: Boolean,
                 onConfirm: View.OnClickListener, onBackOut: View.OnClickListener) {
            confirm(activity, activity.getString(R.string.report_confirm), R.string.flag_inappropriate, View.OnClickListener {
                send(activity, client().flagItem(item.socialId, section.meta.getRemoteid(), item.sourceURL, flagType),
                        if (thank) activity.getString(R.string.report_sent) else null)
                onConfirm.onClick(it)
            }, onBackOut)
        }
    }
}
