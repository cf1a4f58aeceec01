package flipboard.gui.section

object ItemDisplayUtil {
    /** A topic's title as a tag: "#" before it, once. */
    fun getFormattedTopicTitle(title: String): String = if (title.startsWith("#")) title else "#$title"
}
