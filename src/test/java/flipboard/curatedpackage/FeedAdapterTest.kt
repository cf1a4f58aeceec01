/*
 * Checks which row FeedAdapter.createItem builds for an item, an optional group item and an
 * optional number. Each item comes from a Gson-parsed JSON fragment. Each result is reduced to one
 * string so that a whole table of cases is compared in a single assertEquals.
 */
package flipboard.curatedpackage

import com.google.gson.Gson
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedAdapterTest {
    private fun item(json: String) = Gson().fromJson("{$json}", FeedItem::class.java)
    /**
     * Wraps render hints in the customizer nesting that FeedItem parses.
     */
    private fun hints(h: String) = """"customizer":{"customizations":{"itemRenderHints":{$h}}}"""
    private fun kind(json: String, group: String? = null, number: Int? = null) =
            FeedAdapter.createItem(item(json), group?.let { item(it) }, number)?.let {
                // Class name, then itemType, then one field, e.g. "PackageArticleItem92" is
                // itemType 9 with number 2; a null row stays null.
                it.javaClass.simpleName + it.itemType + when (it) {
                    is StatusItem -> it.numberPrefix
                    is IntroItem -> it.authorName
                    is PackageArticleItem -> it.number
                    else -> ""
                }
            }

    @Test fun createItemPicksRowKindAndSize() {
        val small = hints(""""size":"small"""")
        val large = hints(""""size":"large"""")
        // A blank-titled section or post gives no row, but a blank-titled cover still does. An
        // item's own "small" size outranks the group's "large".
        assertEquals(listOf("PackageHeaderItem0", "SectionItem5", "SectionItem6", "SectionItem4", null,
                "PackageArticleItem8null", "PackageArticleItem92", "PackageArticleItem7null", null),
                listOf(kind(""""type":"sectionCover","title":" """"),
                        kind(""""type":"section","title":"S""""),
                        kind(""""type":"section","title":"S"""", large),
                        kind(""""type":"section","title":"S",$small""", large),
                        kind(""""type":"section","title":" """"),
                        kind(""""type":"post","title":"P""""),
                        kind(""""type":"post","title":"P"""", large, 2),
                        kind(""""type":"video","title":"P",$small""", large),
                        kind(""""type":"post","title":""""")))
        val author = """"sectionLinks":[{"type":"author","title":"Ann"}]"""
        // An item's own intro style takes the author from its sectionLinks; a group's intro has
        // none. An own "quote" overrides the group's intro, and number 2 becomes the prefix "2.".
        // Blank text gives no row.
        assertEquals(listOf("IntroItem3Ann", "IntroItem3null", "StatusItem102.", "StatusItem10null", null, null),
                listOf(kind(""""type":"status","text":"t",$author,${hints(""""style":"intro"""")}"""),
                        kind(""""type":"status","text":"t"""", hints(""""style":"intro"""")),
                        kind(""""type":"status","text":"t",${hints(""""style":"quote"""")}""", hints(""""style":"intro""""), 2),
                        kind(""""type":"status","text":"t""""),
                        kind(""""type":"status","text":" ",${hints(""""style":"intro"""")}"""),
                        kind(""""type":"status","text":" """")))
    }
}
