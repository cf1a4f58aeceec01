/*
 * Shows a group header row. bind casts the list item to HeaderItem, so it must only receive group
 * header items. It sets the title and hands the optional subtitle to setTextOrGone.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.toolbox.setTextOrGone

internal class GroupHeaderHolder(parent: ViewGroup) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)
    override fun bind(packageItem: PackageListItem) {
        val headerItem = packageItem as HeaderItem
        titleView.text = headerItem.title
        setTextOrGone(subtitleView, headerItem.subtitle)
    }
}
