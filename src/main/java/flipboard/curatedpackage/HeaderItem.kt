/*
 * Holds the title and optional subtitle for a group header row.
 */
package flipboard.curatedpackage

internal class HeaderItem(val title: String, val subtitle: String?) : PackageListItem(PackageListItem.TYPE_GROUP_HEADER)
