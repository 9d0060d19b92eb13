package ads

/**
 * An error of a load or a show. Codes: 0 internal, 2 no connection, 3 no fill, 11 not ready yet,
 * 12 another screen ad is displayed, 13 the app is paused.
 */
open class AdError(val code: Int, val message: String? = null) {

    override fun toString() = if (message == null) "AdError($code)" else "AdError($code, $message)"

    companion object {
        @JvmField
        val NO_CONNECTION = AdError(2, "No internet connection")
        @JvmField
        val NO_FILL = AdError(3, "No fill")
    }
}
