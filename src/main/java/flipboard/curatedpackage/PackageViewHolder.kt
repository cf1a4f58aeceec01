/*
 * Base holder whose bind fills its views from one PackageListItem row.
 */
package flipboard.curatedpackage

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageListItem)
}
