/*
 * Builds the per-item menus and dialogs of a feed: the overflow menu, the report flow, and the
 * "show less like this" flow with its off-topic, tune-less and mute-domain branches.
 * buildOverflowMenu and showLessLikeThis are the entry points, and each chosen option leads into
 * one of the private dialog helpers. Those helpers gather the user's picks in a local mutable set,
 * which the dialog's done listener reads. The done listener then sends a server request for each
 * pick, posts a User.UserItemActionMessage on the user's message bus, and logs a usage event.
 * Every flow logs success as 1 or 0 through logReportEvent or logShowLessEvent, and cancelling or
 * backing out logs 0.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.view.View

import flipboard.activities.BaseActivity
import flipboard.core.R.color as ColorRes
import flipboard.core.R.id as IdRes
import flipboard.core.R.layout as LayoutRes
import flipboard.core.R.string as StringRes
import flipboard.gui.FLTextView
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.DialogBuilder
import flipboard.util.ImageSaveChecker
import flipboard.util.ImageSaver
import flipboard.util.ShareActions
import flipboard.util.ShareHelper

import rx.schedulers.Schedulers

/**
 * Stateless singleton: every method takes the activity, item and section it needs, and any
 * selection state lives only inside the dialog that one call builds.
 */
object FeedItemActions {
    /**
     * Pairs a topic's remote id with the title shown in the off-topic dialog. It has no equals, so
     * the sets in this file match entries by identity, and showLessLikeThis removes repeats by
     * remoteId itself.
     */
    class TopicEntry(val remoteId: String, val title: String)

    /**
     * Shows the report action sheet and logs the outcome.
     */
    private fun showItemFeedbackChoice(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, sheetNavFrom: String, targetId: String) {
        /**
         * Both outcomes of the action sheet log a report event with the same targetId and navFrom;
         * only the success flag differs (true to 1, false to 0).
         */
        val confirmAction = View.OnClickListener {
            logReportEvent(item, section, true, targetId, navFrom)
        }
        val backOutAction = View.OnClickListener {
            logReportEvent(item, section, false, targetId, navFrom)
        }
        ShareActions.ActionSheetBuilder.show(activity, section, item, sheetNavFrom, true, confirmAction, backOutAction)
    }

    /**
     * Shows the report action sheet; confirming shows a thank-you snackbar that opens the given URL.
     */
    private fun showItemFeedbackChoiceWithThanks(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, sheetNavFrom: String, targetId: String, thanksText: String) {
        // On confirm, the snackbar is shown first and the event logged after. The URL opens only
        // in onDismissed, so it waits until the thank-you snackbar goes away, whether by timeout
        // or by swipe.
        val confirmAction = View.OnClickListener {
            ShareHelper.showSnackbar(activity.snackbarContainer(), activity, StringRes.thank_you_feedback, object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    ShareHelper.openUrl(activity, thanksText)
                }
            })
            logReportEvent(item, section, true, targetId, navFrom)
        }
        val backOutAction = View.OnClickListener {
            logReportEvent(item, section, false, targetId, navFrom)
        }
        ShareActions.ActionSheetBuilder.show(activity, section, item, sheetNavFrom, false, confirmAction, backOutAction)
    }

    private fun showOffTopicDialog(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, entries: List<TopicEntry>) {
        // Holds the entries the user has ticked. Toggling a row adds or removes its own TopicEntry
        // object, so the set always mirrors the rows currently selected.
        val mutedTopics = mutableSetOf<TopicEntry>()
        DialogBuilder.DialogBuilderFactory.create(activity).apply {
            setTitle(StringRes.how_is_this_off_topic)
            for (entry in entries) {
                val title = Format.format(activity.resources.getString(StringRes.this_story_wrong_topic_format, entry.title))
                // Each tap flips the row's selected state and then restyles it from that new
                // state: selected rows turn brand_red with the check visible, and unselected rows
                // turn black with the check hidden (INVISIBLE, so the row keeps its layout).
                addTextItem(title) { actionItemViewHolder ->
                    actionItemViewHolder.rowView.isSelected = !actionItemViewHolder.rowView.isSelected
                    val selected = actionItemViewHolder.rowView.isSelected

                    actionItemViewHolder.titleView.setTextColor(ColorUtil.getColor(activity, if (selected) ColorRes.brand_red else ColorRes.black))
                    actionItemViewHolder.checkView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                    if (selected) {
                        mutedTopics.add(entry)
                    } else {
                        mutedTopics.remove(entry)
                    }
                }
            }
            setOnDoneClickListener(View.OnClickListener {
                // Titles are joined in the set's iteration order. For example, ticking "Tech" then
                // "Science" logs the target id "Tech,Science". With nothing ticked, the join is ""
                // and success is 0.
                val topicNames = mutedTopics.map { it.title }.joinToString(",")
                logShowLessEvent(item, section, !mutedTopics.isEmpty(), "off_topic", topicNames, navFrom)
                // Sends one flagItem request per ticked topic. A group section flags it as
                // "reportGroupPost" and any other section as "offtopic".
                for (topic in mutedTopics) {
                    val action = if (section.isGroup()) "reportGroupPost" else "offtopic"

                    ColorUtil.applySchedulers(FlipboardManager.instance.flap().client().flagItem(item.socialId,
                            topic.remoteId, item.sourceURL, action)).subscribe(SubscriberAdapter())

                }

                // The OFF_TOPIC message is posted only when at least one topic was ticked, so
                // pressing done with no selection changes nothing on the bus.
                if (!mutedTopics.isEmpty()) {
                    FlipboardManager.instance.user().messageBus.post(User.UserItemActionMessage(User.ItemActionMessage.OFF_TOPIC, item))
                }

                dialog.dismiss()
            })
        }.show()
    }

    /**
     * Unlike logShowLessEvent, this always sets target_id, even when targetId is null, which is
     * what the cancel paths pass.
     */
    private fun logReportEvent(item: FeedItem, section: Section, success: Boolean, targetId: String?, navFrom: String?) {
        val usageEvent = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        usageEvent.submit()
    }

    /**
     * Lists the item's related topics with a "show less" toggle each. On done, it sends a topic
     * negative preference for every toggled topic.
     */
    private fun showTuneLessDialog(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String) {
        val topics = item.relatedTopics
        val actions = mutableSetOf<FeedSectionLink>()
        DialogBuilder.DialogBuilderFactory.create(activity).apply {
            setTitle(StringRes.tune_less_description_with_topics)
            for (topic in topics) {
                // Inside this loop, item is the row's title view, which shadows the FeedItem
                // parameter. The done listener below sits outside the loop and so refers to the
                // FeedItem again.
                val v = inflate(LayoutRes.item_action_topic_disinterest_submenu_list_item)
                val item = v.findViewById<FLTextView>(IdRes.topic_name)
                item.text = topic.title
                val action = v.findViewById<FLTextView>(IdRes.topic_select)
                action.setText(StringRes.tune_show_less)
                // A selected row shows brand_red text and an undo label, and an unselected row
                // shows text_black and the show-less label. The actions set is kept in step with
                // these toggles.
                action.setOnClickListener {
                    v.isSelected = !v.isSelected
                    val selected = v.isSelected
                    item.setTextColor(ColorUtil.getColor(activity, if (selected) ColorRes.brand_red else ColorRes.text_black))
                    action.text = activity.resources.getString(if (selected) StringRes.undo_button else StringRes.tune_show_less)
                    if (selected) {
                        actions.add(topic)
                    } else {
                        actions.remove(topic)
                    }
                }
                addView(v)
            }
            setOnDoneClickListener(View.OnClickListener {
                val actionNames = actions.joinToString(",")
                logShowLessEvent(item, section, !actions.isEmpty(), "not_interesting", actionNames, navFrom)
                for (t in actions) {
                    ColorUtil.applySchedulers(FlipboardManager.instance.flap().client()
                            .negativePreferences("topic", t.remoteid, section.tocSection.remoteid, System.currentTimeMillis(), false))
                            .subscribe(SubscriberAdapter())
                }
                // DISINTEREST is posted even when no topic was toggled, because showLessLikeThis
                // has already sent the domain-level preference before opening this dialog.
                FlipboardManager.instance.user().messageBus.post(User.UserItemActionMessage(User.ItemActionMessage.DISINTEREST, item))
                dialog.dismiss()
            })
        }.show()
    }

    /**
     * Second-level report choice for infringement. Each option passes its own sheet label, target
     * id and URL, and that URL is opened after the thank-you snackbar. Cancelling logs a failed
     * report with no target id.
     */
    private fun showInfringementDialog(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String) {
        DialogBuilder.DialogBuilderFactory.create(activity).apply {
            addItem(StringRes.report_content_type_infringement_copyright) {
                showItemFeedbackChoiceWithThanks(activity, item, section, navFrom, "infringe/copyright", "infringe_copyright", "https://about.company.example/copyright/")
            }
            addItem(StringRes.report_content_type_infringement_ip) {
                showItemFeedbackChoiceWithThanks(activity, item, section, navFrom, "infringe/trademark", "infringe_ip", "https://about.company.example/trademark/")
            }
            setOnCancelListener(DialogInterface.OnCancelListener {
                logReportEvent(item, section, false, null, navFrom)
            })
        }.show()
    }

    /**
     * Short form with no share or save anchors and hasSocialActions false, so the menu never
     * offers like or add.
     */
    fun showOverflowMenu(activity: BaseActivity, anchor: View,
                         item: FeedItem, section: Section) {
        buildOverflowMenu(activity, anchor, item, section, null, null, 0, false)
    }

    /**
     * Items are added in a fixed order, and the menu shows them in that order. Like and add come
     * first when hasSocialActions is true. Then come share, view on web, save image, save to
     * service, show less and mute domain. Flag comes next, and remove and promote come last when
     * allowed. Only view on web and flag are unconditional.
     */
    fun buildOverflowMenu(activity: BaseActivity,
                        anchor: View,
                        item: FeedItem,
                        section: Section,
                        shareAnchor: View?,
                        saveAnchor: View?,
                        clickLocation: Int,
                        hasSocialActions: Boolean) {
        // The tap on the overflow button is logged before the menu is built, so it is counted even
        // if the user dismisses the menu.
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null)
                .submit()

        val menu = OverflowMenu(activity, anchor)
        if (hasSocialActions) {
            val primaryItem = item.primaryItem

            if (primaryItem.canLike) {
                // The label reflects the current like state when the menu is built. toggleLike
                // then flips it.
                menu.addItem(if (primaryItem.isLiked) StringRes.item_was_liked_state else StringRes.like_button, true) {
                    ShareActions.toggleLike(item, activity, section, "layout_overflow")
                }
            }

            if (item.canShareUrl()) {
                menu.addItem(StringRes.add_button, true) {
                    ShareActions.showAddDialog(activity, shareAnchor, section, item, "layout_overflow", null, saveAnchor, clickLocation)
                }
            }
        }

        if (item.canShareUrl()) {
            menu.addItem(StringRes.share_button, true) {
                // When FacebookMessengerProxy.enabled is true, it takes over sharing and the
                // activity is not passed. Otherwise the regular share flow runs with the overflow
                // nav tag.
                if (FacebookMessengerProxy.enabled) {
                    FacebookMessengerProxy.shareItem(section, item)
                } else {
                    ShareActions.shareItem(activity, item, section, "layout_overflow")
                }
            }
        }

        // The local functions below capture activity, item and section and are passed as function
        // references, so each menu callback runs with the arguments of this call.
        fun viewOnWeb() {
            ShareActions.viewOnWeb(activity, item)
            UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                    .set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
                    .submit()
        }
        menu.addItem(StringRes.view_on_web_popover, true, ::viewOnWeb)

        if (ImageSaveChecker.canSaveImage(item)) {
            fun saveImageToDevice() {
                ImageSaver.saveImage(activity, item, section)
            }
            menu.addItem(StringRes.save_image_to_device, true, ::saveImageToDevice)
        }

        User.checkReadLaterService()
        val service = FlipboardManager.instance.user().readLaterService()
        // The entry appears only when a read-later service exists and has a display name. Smart
        // casting lets the next lines call service.displayName() without a null check.
        if (service?.displayName() != null) {
            val formatString = activity.getString(StringRes.save_to_service_format)
            val title = Format.format(formatString, service.displayName())

            fun saveToService() {
                ShareActions.saveForLater(activity, item, section)
                UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service).submit()
            }

            menu.addTitleItem(title, ::saveToService)
        }

        val sectionIsLink = section.isLink()
        // Link sections get neither show-less option. The show-less entry also needs the global
        // show-less flag, while mute-domain only needs a non-empty source domain.
        if (!sectionIsLink && FlipboardManager.instance.isShowLessEnabled()) {
            fun showLessLikeThis() {
                showLessLikeThis(activity, item, section, "layout_overflow")
                UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null).submit()
            }

            menu.addItem(StringRes.show_less_like_this, true, ::showLessLikeThis)
        }
        if (!sectionIsLink && !item.sourceDomain.isNullOrEmpty()) {
            fun showLessMuteDomain() {
                // Confirming the mute logs success and posts MUTED_ITEM. Backing out only logs
                // failure, and no message is posted.
                val clickListener = View.OnClickListener {
                    logShowLessEvent(item, section, true, "mute_domain", null, "layout_overflow")
                    FlipboardManager.instance.user().messageBus.post(User.UserItemActionMessage(User.ItemActionMessage.MUTED_ITEM, item))
                }
                val tappedActionListener = View.OnClickListener {
                    logShowLessEvent(item, section, false, "mute_domain", null, "layout_overflow")
                }
                ShareActions.muteDomain(activity, item, clickListener, tappedActionListener)
            }

            menu.addItem(StringRes.show_less_mute_domain, true, ::showLessMuteDomain)
        }

        menu.addItem(StringRes.flag_inappropriate, true, {
            showReportDialog(activity, item, section, "layout_overflow")
        })

        val isEditor = section.canEdit(FlipboardManager.instance.user())
        val isAuthor = item.isAuthor(FlipboardManager.instance.user())
        // Removal needs both a removable id from ShareHelper and editor or author rights. Promote
        // to cover further requires editor rights, so an author who is not an editor sees only
        // remove.
        val groupPostId = ShareHelper.removableItemId(section, item)
        if ((isEditor || isAuthor) && groupPostId != null) {
            // The label changes for group sections, but the same removeItem action runs either
            // way.
            val removeStringId = if (section.isGroup()) StringRes.action_sheet_remove_from_group else StringRes.action_sheet_remove

            fun removeFromSection() {
                ShareActions.removeItem(activity, item, section)
            }

            menu.addItem(removeStringId, true, ::removeFromSection)

            if (isEditor) {
                fun promoteToCover() {
                    ShareActions.promoteToCover(activity, item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }

                menu.addItem(StringRes.action_sheet_promote_to_cover, true, ::promoteToCover)
            }
        }

        menu.popup.show()
    }

    /**
     * Logs the tap at once, then offers the report categories. Each category passes a sheet label
     * and a target id, which can differ: for example, the ad option shows "intrusiveads" but logs
     * "intrusive_ad". Infringement opens its own sub-dialog instead of an action sheet.
     */
    fun showReportDialog(activity: BaseActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()

        DialogBuilder.DialogBuilderFactory.create(activity).apply {
            addItem(StringRes.report_content_type_offensive) {
                showItemFeedbackChoice(activity, feedItem, section, navFrom, "offensive", "offensive")
            }
            addItem(StringRes.report_content_type_explicit) {
                showItemFeedbackChoice(activity, feedItem, section, navFrom, "nsfw", "nsfw")
            }
            addItem(StringRes.report_content_type_objectionable) {
                showItemFeedbackChoice(activity, feedItem, section, navFrom, "objectionable", "objectionable")
            }
            addItem(StringRes.report_content_type_infringement) {
                showInfringementDialog(activity, feedItem, section, navFrom)
            }
            addItem(StringRes.report_content_type_intrusive_ads) {
                showItemFeedbackChoice(activity, feedItem, section, navFrom, "intrusiveads", "intrusive_ad")
            }
            setOnCancelListener(DialogInterface.OnCancelListener {
                logReportEvent(feedItem, section, false, null, navFrom)
            })
        }.show()
    }

    /**
     * Top-level show-less dialog. "Not interesting" always sends a domain negative preference. It
     * then either drills into related topics or posts DISINTEREST straight away when there are
     * none. The off-topic, mute-domain and flag options appear according to the item's topics and
     * source domain.
     */
    fun showLessLikeThis(activity: BaseActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()

        DialogBuilder.DialogBuilderFactory.create(activity).apply {
            addItem(StringRes.less_like_this_not_interesting) {
                // This request is subscribed on the io scheduler directly instead of through
                // ColorUtil.applySchedulers, and its result is ignored by the empty
                // SubscriberAdapter.
                FlipboardManager.instance.flap().client()
                        .negativePreferences("url",
                                feedItem.sourceDomain, section.tocSection.remoteid, System.currentTimeMillis(), false)
                        .subscribeOn(Schedulers.io())
                        .subscribe(SubscriberAdapter())

                if (feedItem.relatedTopics.isNotEmpty()) {
                    showTuneLessDialog(activity, feedItem, section, navFrom)
                } else {
                    FlipboardManager.instance.user().messageBus.post(User.UserItemActionMessage(User.ItemActionMessage.DISINTEREST, feedItem))
                }
            }

            // Builds a fresh mutable list so the root topic can be inserted without touching
            // feedItem.relatedTopics.
            val allTopics = feedItem
                    .relatedTopics
                    .mapTo(arrayListOf(), { TopicEntry(it.remoteid, it.title) })

            // Put the section's root topic first, if it has one.
            section.meta().rootTopic?.let { rootTopic ->
                val title = section.title() ?: "…"
                allTopics.add(0, TopicEntry(rootTopic, title))
            }

            // Removes repeated remoteIds while keeping the first occurrence. For example, a root
            // "a" with related topics [a, b, a] gives [root a, b]. Because the root was inserted
            // at index 0, its entry wins over a related topic with the same id.
            val seenTopics = hashSetOf<String>()
            val offTopicTags = arrayListOf<TopicEntry>()
            for (topic in allTopics) {
                if (seenTopics.add(topic.remoteId)) {
                    offTopicTags.add(topic)
                }
            }

            // The off-topic option is offered only when at least one unique topic remains, whether
            // from the root topic or from related topics.
            if (offTopicTags.isNotEmpty()) {
                addItem(StringRes.less_like_this_off_topic) {
                    showOffTopicDialog(activity, feedItem, section, navFrom, offTopicTags)
                }
            }

            if (!feedItem.sourceDomain.isNullOrEmpty()) {
                val title = Format.format(activity.getString(StringRes.less_like_this_mute_domain, feedItem.sourceDomain))
                addTextItem(title) {
                    val clickListener = View.OnClickListener {
                        logShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                        FlipboardManager.instance.user().messageBus.post(User.UserItemActionMessage(User.ItemActionMessage.MUTED_ITEM, feedItem))
                    }
                    val tappedActionListener = View.OnClickListener {
                        logShowLessEvent(feedItem, section, false, "mute_domain", null, navFrom)
                    }
                    ShareActions.muteDomain(activity, feedItem, clickListener, tappedActionListener)
                }
            }

            addItem(StringRes.flag_inappropriate) {
                showReportDialog(activity, feedItem, section, navFrom)
            }

            // Dismissing the whole dialog logs a failed show-less with method "show_less". Picking
            // an option does not trigger this listener.
            setOnCancelListener(DialogInterface.OnCancelListener {
                logShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
            })
        }.show()
    }

    /**
     * Records a show-less outcome with its method and origin. The target id is added only when it
     * is non-empty, so the null and "" ids passed by the mute-domain and off-topic paths leave the
     * field unset.
     */
    fun logShowLessEvent(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val usageEvent = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        usageEvent.submit()
    }
}
