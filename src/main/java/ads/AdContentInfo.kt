package ads

/** What the callbacks receive about the ad content. */
interface AdContentInfo
