package app.library

/**
 * Rejected outcome holding the reason and the ReleaseApk it concerns.
 */
internal data class Rejected(val reason: String, val apk: ReleaseApk) : RejectedResult()
