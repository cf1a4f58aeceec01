/*
 * Shows an intro row with its text and the author's name and description. bind casts the list item
 * to IntroItem, stores it for the click listener and hands the optional author fields to
 * setTextOrGone.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler
import flipboard.toolbox.setTextOrGone

internal class IntroHolder(parent: ViewGroup, actionHandler: ItemActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {
    private lateinit var introItem: IntroItem
    private val textView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    init {
        // The listener is set once but reads introItem at tap time, so it relies on bind having
        // run. It forwards the author link only when the item has one.
        authorNameView.setOnClickListener { introItem.authorLink?.let { actionHandler.onSectionLinkClicked(it) } }
    }

    override fun bind(packageItem: PackageListItem) {
        introItem = packageItem as IntroItem
        textView.text = introItem.text
        setTextOrGone(authorNameView, introItem.authorName)
        setTextOrGone(authorDescriptionView, introItem.authorDescription)
    }
}
