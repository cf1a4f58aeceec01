package flipboard.service

/** Switches the server may flip; one set per application, plain defaults. */
class RemoteConfig {
    /** Show an ad's image instead of the ad network's media view. */
    @JvmField var DisableFacebookMediaView = false

    companion object {
        @JvmStatic
        val instance: RemoteConfig get() = FlipboardManager.instance.remoteConfig
    }
}
