package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

/** Tags that go with an error report: the usage category it happened in. */
data class UsageTags(val category: String) {
    companion object {
        @JvmStatic
        fun forCategory(category: UsageEvent.EventCategory) = UsageTags(category.name)
    }
}
