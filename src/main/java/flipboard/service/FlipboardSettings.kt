package flipboard.service

/** The app's feature settings; one set per application, plain defaults. */
class FlipboardSettings {
    /** Default of the rainbow underline preference of the title strip. */
    @JvmField var EnableRainbowUnderlineInHome = false
    /** Whether the item menu offers "show less". */
    @JvmField var EnableShowLess = true

    companion object {
        @JvmStatic
        fun instance(): FlipboardSettings = FlipboardManager.instance.settings
    }
}
