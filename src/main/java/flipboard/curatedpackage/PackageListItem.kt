package flipboard.curatedpackage

/**
 * itemType tells the adapter which kind of row to build; the header row uses 0.
 */
internal sealed class PackageListItem(val itemType: Int)
