/*
 * Base for the rows of a package list. Each row carries one of the eleven view-type constants
 * below, numbered 0 through 10.
 */
package flipboard.curatedpackage

sealed class PackageListItem(val itemType: Int) {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ACTIONS = 1
        const val TYPE_GROUP_HEADER = 2
        const val TYPE_INTRO = 3
        const val TYPE_SECTION_SMALL = 4
        const val TYPE_SECTION_MEDIUM = 5
        const val TYPE_SECTION_LARGE = 6
        const val TYPE_POST_SMALL = 7
        const val TYPE_POST_MEDIUM = 8
        const val TYPE_POST_LARGE = 9
        const val TYPE_STATUS = 10
    }
}
