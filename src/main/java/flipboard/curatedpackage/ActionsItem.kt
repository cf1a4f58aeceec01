package flipboard.curatedpackage

/**
 * Carries no data; when visible it makes reportVisibleItems mark the section engaged.
 */
class ActionsItem : PackageListItem(PackageListItem.TYPE_ACTIONS)
