package ads

/** An option of a request. */
interface AdOption
