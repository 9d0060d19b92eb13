package settings

class SdkSettings {
    var debugMode = false
    /** The app's global auto-show setting, which a request's own override wins over. */
    var autoShowAds = false

    fun isAutoShowAds() = autoShowAds

    companion object {
        val instance = SdkSettings()
    }
}
