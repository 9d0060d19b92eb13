package com.velvovik.internal.mediation

import ads.AdError
import com.velvovik.internal.content.BaseAdRequest
import com.velvovik.mediation.core.FullscreenRequest
import com.velvovik.mediation.core.ScreenAd
import org.json.JSONArray

/**
 * The agents of one format, from the config's network lines. Loaded ads wait in their agents until
 * a request takes them: that is the global cache.
 */
internal class CacheUnit(lines: JSONArray) {
    private val agents = List(lines.length()) { MediationAgent(AgentInfo(lines.getJSONObject(it))) }
    val waterfall = Waterfall(agents.filter { !it.info.bidding })
    val auction = Auction(agents.filter { it.info.bidding })
    private val waiting = ArrayList<BaseAdRequest>()
    private var starting = false

    /** Starts the idle agents; once none is loading, each waiting request takes the best ad. */
    fun load(request: BaseAdRequest) {
        waiting.add(request)
        starting = true
        for (agent in agents) {
            if (!agent.isLoading() && agent.ad == null) agent.load(::deliver)
        }
        starting = false
        deliver()
    }

    private fun deliver() {
        if (starting || agents.any { it.isLoading() }) return
        while (waiting.isNotEmpty()) {
            val request = waiting.removeAt(0)
            val best = agents.filter { it.ad is ScreenAd }.maxByOrNull { it.info.cpm }
            val ad = best?.takeAd() as ScreenAd?
            if (ad != null && request is FullscreenRequest) {
                request.onScreenAdLoaded(ad)
            } else {
                request.deliverResult(AdError.NO_FILL, null)
            }
        }
    }
}

internal class Waterfall(val agents: List<MediationAgent>)

internal class Auction(private val bidders: List<MediationAgent>) {
    /** The idle bidder holding the ad with the highest cpm. */
    fun getWinner() = bidders.filter { !it.isLoading() && it.ad != null }.maxByOrNull { it.info.cpm }
}
