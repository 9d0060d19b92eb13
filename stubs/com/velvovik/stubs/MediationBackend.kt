// Stand-in for the mediation backend: serves the config of an app id from mediation/<casId>.json
// on the class path.
package com.velvovik.stubs

object MediationBackend {
    /** The config's JSON, or null for an app id that the backend does not know. */
    fun fetchConfig(casId: String): String? =
        javaClass.classLoader?.getResource("mediation/$casId.json")?.readText()
}
