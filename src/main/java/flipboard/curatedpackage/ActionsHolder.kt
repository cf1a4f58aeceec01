/*
 * Inflates the package actions row and forwards taps on its share and flip views to the item
 * action handler. bind does nothing because the row shows no per-item data, so the wiring happens
 * once, at construction.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler

internal class ActionsHolder(parent: ViewGroup, private val actionHandler: ItemActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)) {
    init {
        itemView.findViewById<View>(R.id.package_actions_share).setOnClickListener { actionHandler.onShareClicked() }
        itemView.findViewById<View>(R.id.package_actions_flip).setOnClickListener { actionHandler.onFlipClicked() }
    }

    override fun bind(packageItem: PackageListItem) {}
}
