package ads

object AdNetwork {
    /** The name that logs give a source. */
    fun nameOf(sourceId: Int) = "Network$sourceId"
}
