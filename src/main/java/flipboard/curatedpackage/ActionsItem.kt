package flipboard.curatedpackage

/**
 * Carries no data; when visible it makes reportVisibleItems invalidate the section.
 */
class ActionsItem : PackageListItem(PackageListItem.TYPE_ACTIONS)
