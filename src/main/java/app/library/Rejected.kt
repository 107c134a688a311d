package app.library

/**
 * A refusal with its reason and optional detail: of a launch (the reason is a [RejectReason]
 * name), of a listed update APK (with that [apk]), or of a media pack handed in for import.
 */
data class Rejected(
    val reason: String,
    val detail: String? = null,
    val apk: ReleaseApk? = null,
) : DataSource(), LaunchResult, UpdateCheck, AcceptDecision {
    /** A launch refusal, whose reason is stored by name. */
    constructor(reason: RejectReason, detail: String?) : this(reason.name, detail)
}

typealias LaunchRejected = Rejected
typealias RejectedHandoff = Rejected
typealias RejectedResult3 = Rejected
